package io.jenkins.plugins.mcp.server.extensions;

import hudson.Extension;
import hudson.Functions;
import hudson.model.Job;
import hudson.model.Run;

import io.jenkins.plugins.mcp.server.McpServerExtension;
import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.util.VirtualFile;

/**
 * Tools for browsing and reading the archived artifacts of a single Jenkins job run.
 * <p>
 * {@code listBuildArtifacts} lists the artifacts of one build (relative path, size and URL), up to
 * {@link #MAX_LISTED_ARTIFACTS} entries.
 * {@code getBuildArtifact} reads the contents of one such artifact in byte-range chunks, either as
 * UTF-8 text or as a base64 string.
 */
@Extension
public class ArtifactsExtension implements McpServerExtension {

    /** Maximum number of artifact entries returned by {@link #listBuildArtifacts}. */
    static final int MAX_LISTED_ARTIFACTS = 1000;

    /** Default read chunk size, in bytes, for {@link #getBuildArtifact}. */
    static final int DEFAULT_CHUNK_BYTES = 64 * 1024;

    /** Hard upper bound on a single read chunk, in bytes. */
    static final int MAX_CHUNK_BYTES = 1024 * 1024;

    /** Bytes inspected to decide whether an artifact is text or binary. */
    private static final int SNIFF_BYTES = 8 * 1024;

    @Tool(
            description =
                    "Lists the archived artifacts of a specific build or the last build of a Jenkins job,"
                            + " with each artifact's relative path, size in bytes and download URL. Use"
                            + " getBuildArtifact with the 'relativePath' to read one. At most "
                            + MAX_LISTED_ARTIFACTS
                            + " artifacts are listed; 'truncated' is true if there are more.",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public ArtifactListResponse listBuildArtifacts(
            @ToolParam(description = "Job full name of the Jenkins job (e.g., 'folder/job-name')")
                    String jobFullName,
            @Nullable
                    @ToolParam(
                            description =
                                    "The build number (optional, if not provided, uses the last build)",
                            required = false)
                    Integer buildNumber) {

        Run<?, ?> run = getRunWithArtifactAccess(jobFullName, buildNumber);

        // Walk at most one entry past the limit so large builds are not fully scanned.
        List<? extends Run.Artifact> artifacts = run.getArtifactsUpTo(MAX_LISTED_ARTIFACTS + 1);
        // Getting MAX_LISTED_ARTIFACTS + 1 entries back means at least one artifact was left out.
        boolean truncated = artifacts.size() > MAX_LISTED_ARTIFACTS;

        String baseUrl = artifactBaseUrl(run);
        List<ArtifactInfo> infos = artifacts.stream()
                .limit(MAX_LISTED_ARTIFACTS)
                .map(a -> new ArtifactInfo(
                        a.relativePath,
                        a.getFileName(),
                        a.getFileSize(),
                        baseUrl + a.getHref()))
                .toList();

        return new ArtifactListResponse(run.getNumber(), infos, truncated);
    }

    @Tool(
            description =
                    "Reads the content of one archived artifact of a specific build or the last build"
                            + " of a Jenkins job, in byte-range chunks. Text files are returned as UTF-8"
                            + " ('encoding': 'text'), anything else as base64 ('encoding': 'base64')."
                            + " If 'hasMore' is true, call again with 'offset' set to the returned"
                            + " 'nextOffset' to read the next chunk. 'totalSize' is the full size of the"
                            + " artifact in bytes.",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public ArtifactContentResponse getBuildArtifact(
            @ToolParam(description = "Job full name of the Jenkins job (e.g., 'folder/job-name')")
                    String jobFullName,
            @Nullable
                    @ToolParam(
                            description =
                                    "The build number (optional, if not provided, uses the last build)",
                            required = false)
                    Integer buildNumber,
            @ToolParam(
                            description =
                                    "Path of the artifact relative to the build's artifact root, as"
                                            + " returned by listBuildArtifacts (e.g., 'target/report.txt')")
                    String relativePath,
            @Nullable
                    @ToolParam(
                            description = "Byte offset to start reading from (optional, default: 0)",
                            required = false)
                    Long offset,
            @Nullable
                    @ToolParam(
                            description =
                                    "Maximum number of bytes to return (optional, default: "
                                            + DEFAULT_CHUNK_BYTES
                                            + ", max: "
                                            + MAX_CHUNK_BYTES
                                            + ")",
                            required = false)
                    Integer limit)
            throws IOException {

        // The path is validated before any job or build lookup, so a malformed path fails the same
        // way whatever the job name.
        validateRelativePath(relativePath);

        long start = offset == null ? 0 : offset;
        if (start < 0) {
            throw new IllegalArgumentException("offset must not be negative: " + start);
        }
        // A missing or non-positive limit uses 65536. A larger limit is capped, so 5,000,000
        // becomes 1,048,576.
        int max = limit == null || limit <= 0
                ? DEFAULT_CHUNK_BYTES
                : Math.min(limit, MAX_CHUNK_BYTES);

        Run<?, ?> run = getRunWithArtifactAccess(jobFullName, buildNumber);
        VirtualFile file =
                resolveWithoutSymlinks(run.getArtifactManager().root(), relativePath);
        // Directories and unresolvable paths give the same error as a missing file.
        if (file == null || !file.isFile()) {
            throw new IllegalArgumentException(
                    "Artifact not found in build #" + run.getNumber() + ": " + relativePath);
        }

        long totalSize = file.length();
        // An offset equal to totalSize is allowed. It reads nothing and returns empty content with
        // hasMore false, which is also what a zero-byte artifact gives at offset 0.
        if (start > totalSize) {
            throw new IllegalArgumentException(
                    "offset " + start + " is beyond the end of the artifact (" + totalSize + " bytes)");
        }

        // The encoding is decided from the first bytes of the whole file, not from this chunk.
        // Every chunk of one artifact therefore comes back with the same encoding.
        boolean text = looksLikeText(file);

        byte[] chunk;
        try (InputStream in = file.open()) {
            in.skipNBytes(start);
            chunk = in.readNBytes(max);
        }

        String content;
        int bytesRead;
        if (text) {
            // Only the chunk that reaches the artifact's last byte may decode a trailing
            // incomplete sequence. Every earlier chunk holds such bytes back so the next call can
            // read them again.
            boolean atEnd = start + chunk.length >= totalSize;
            DecodedChunk decoded = decodeUtf8(chunk, atEnd);
            content = decoded.text();
            bytesRead = decoded.bytesConsumed();
        } else {
            content = Base64.getEncoder().encodeToString(chunk);
            bytesRead = chunk.length;
        }

        // In text mode bytesRead can be smaller than chunk.length, so the next offset points at
        // any held-back bytes. For example, a 65536-byte chunk that ends with two bytes of a
        // three-byte character gives bytesRead 65534 and nextOffset start + 65534.
        long next = start + bytesRead;
        boolean hasMore = next < totalSize;
        return new ArtifactContentResponse(
                relativePath,
                text ? "text" : "base64",
                content,
                mimeType(file.getName(), text),
                start,
                bytesRead,
                totalSize,
                hasMore,
                hasMore ? next : null);
    }

    private static Run<?, ?> getRunWithArtifactAccess(
            String jobFullName, @Nullable Integer buildNumber) {
        Job<?, ?> job = Jenkins.get().getItemByFullName(jobFullName, Job.class);
        if (job == null) {
            throw new IllegalArgumentException("Job not found: " + jobFullName);
        }

        // A null or non-positive build number falls back to the last build.
        Run<?, ?> run = buildNumber != null && buildNumber > 0
                ? job.getBuildByNumber(buildNumber)
                : job.getLastBuild();

        if (run == null) {
            throw new IllegalArgumentException(
                    buildNumber == null
                            ? "No builds found for job: " + jobFullName
                            : "Build not found: #" + buildNumber);
        }

        // When artifact visibility is gated behind the ARTIFACTS permission, respect it.
        if (Functions.isArtifactsPermissionEnabled()) {
            // This throws if the current user lacks the permission, so neither tool returns data
            // in that case.
            run.checkPermission(Run.ARTIFACTS);
        }
        return run;
    }

    /**
     * Rejects paths that could escape (or be rejected by) the build's artifact root: absolute
     * paths and any {@code .}/{@code ..} segment.
     */
    static void validateRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalArgumentException("relativePath must not be empty");
        }
        if (relativePath.startsWith("/")
                || relativePath.startsWith("\\")
                || relativePath.matches("^[A-Za-z]:.*")) {
            throw new IllegalArgumentException("relativePath must be relative: " + relativePath);
        }
        // Both separators are split on, so backslash-style paths are checked for "." and ".." the
        // same way.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..") || segment.equals(".")) {
                throw new IllegalArgumentException(
                        "relativePath must not contain '.' or '..': " + relativePath);
            }
        }
    }

    /**
     * Resolves {@code relativePath} against the artifact root segment by segment, refusing to
     * follow any symbolic link (a symlink could point outside the artifact directory).
     *
     * @return the resolved file, or {@code null} if any segment is a symbolic link
     */
    @Nullable
    private static VirtualFile resolveWithoutSymlinks(VirtualFile root, String relativePath)
            throws IOException {
        VirtualFile current = root;
        for (String segment : relativePath.split("[/\\\\]")) {
            // Empty segments come from doubled or trailing separators. A leading separator never
            // reaches this point because validation rejects it.
            if (segment.isEmpty()) {
                continue; // e.g. trailing slash
            }
            current = current.child(segment);
            // Every segment is checked, including intermediate directories, so a linked directory
            // anywhere in the path also leads to "not found".
            if (current.readLink() != null) {
                return null;
            }
        }
        return current;
    }

    /** Heuristic: text if the first {@link #SNIFF_BYTES} bytes contain no NUL and are valid UTF-8. */
    private static boolean looksLikeText(VirtualFile file) throws IOException {
        byte[] head;
        try (InputStream in = file.open()) {
            head = in.readNBytes(SNIFF_BYTES);
        }
        // A NUL byte is a strong binary marker.
        for (byte b : head) {
            // NUL is valid UTF-8, so the decoder alone would accept it; it has to be checked
            // separately.
            if (b == 0) {
                return false;
            }
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // A truncated multi-byte sequence at the cut-off point is not evidence of binary content,
        // only the end of a file's header.
        boolean wholeFile = head.length < SNIFF_BYTES;
        // With endOfInput false, a sequence cut off at the 8 KiB boundary is left undecoded
        // instead of being reported as an error. Only malformed bytes make the result an error.
        return !decoder.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), wholeFile)
                .isError();
    }

    /**
     * Decodes a byte chunk as UTF-8 without corrupting multi-byte characters split by a chunk
     * boundary. When {@code atEnd} is false, stops before an incomplete trailing sequence and does
     * not report it consumed, so the next chunk can include it.
     */
    private static DecodedChunk decodeUtf8(byte[] chunk, boolean atEnd) {
        CharsetDecoder decoder = StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(chunk);
        // One char per input byte is always enough. Every UTF-16 unit comes from at least one
        // byte, and each malformed sequence becomes a single replacement char.
        CharBuffer out = CharBuffer.allocate(chunk.length);
        decoder.decode(in, out, atEnd);
        if (atEnd) {
            // Flushing is only valid once the decoder has been told the input has ended.
            decoder.flush(out);
        }
        out.flip();
        // The position counts only the bytes that became text, excluding an incomplete trailing
        // sequence held back when atEnd is false.
        int consumed = in.position();
        if (consumed == 0 && chunk.length > 0) {
            // The chunk holds only part of one character: return it whole so reading always advances.
            return new DecodedChunk(new String(chunk, StandardCharsets.UTF_8), chunk.length);
        }
        return new DecodedChunk(out.toString(), consumed);
    }

    private record DecodedChunk(String text, int bytesConsumed) {}

    private static String mimeType(String fileName, boolean text) {
        // The guess from the file name takes precedence over the text check. A binary file named
        // "*.txt" therefore reports text/plain while its content is base64.
        String guessed = URLConnection.guessContentTypeFromName(fileName);
        if (guessed != null) {
            return guessed;
        }
        return text ? "text/plain" : "application/octet-stream";
    }

    private static String artifactBaseUrl(Run<?, ?> run) {
        String rootUrl = Jenkins.get().getRootUrl();
        // Without a configured root URL the result is relative to the server root, for example
        // run.getUrl() followed by "artifact/".
        return (rootUrl != null ? rootUrl : "") + run.getUrl() + "artifact/";
    }

    // ==================== DTOs ====================

    /**
     * @param relativePath path relative to the build's artifact root, to pass to getBuildArtifact
     * @param fileName     name of the archived file
     * @param size         size in bytes
     * @param url          download URL of the artifact
     */
    public record ArtifactInfo(String relativePath, String fileName, long size, String url) {}

    public record ArtifactListResponse(
            int buildNumber, List<ArtifactInfo> artifacts, boolean truncated) {}

    /**
     * @param encoding {@code "text"} (content is UTF-8) or {@code "base64"} (content is the
     *                 base64-encoded chunk)
     * @param totalSize full size of the artifact in bytes
     * @param hasMore  whether more content follows this chunk
     * @param nextOffset offset to pass to the next call, or {@code null} when there is no more content
     */
    public record ArtifactContentResponse(
            String relativePath,
            String encoding,
            String content,
            String mimeType,
            long offset,
            int bytesRead,
            long totalSize,
            boolean hasMore,
            @Nullable Long nextOffset) {}
}
