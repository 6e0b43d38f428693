/*
 * Reads log text as lines, paged by skip and limit. The logs of a list form one run of lines, and a
 * log's unterminated last line still counts as a line. A forward read stops once it has its lines and
 * reports totalLines -1; a read that counts from the end reads every line and reports the exact total.
 */
package io.jenkins.plugins.mcp.server.extensions;

import hudson.console.AnnotatedLargeText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class BuildLogsExtension {

    /** Lines returned when no limit is given. */
    static final int DEFAULT_LINES = 100;

    /**
     * @param totalLines the number of lines in all, or -1 after a forward read
     */
    public record BuildLogResponse(List<String> lines, long totalLines) {}

    /**
     * With neither skip nor limit, the last 100 lines. A skip of 0 or more reads {@code limit} lines
     * (100 when not given) forward from that line; a negative skip counts from the end, -1 being the
     * last line. Without skip, a positive limit reads the first lines, and a negative limit always
     * gives the last |limit| lines of those from skip on.
     */
    public static BuildLogResponse readLines(List<AnnotatedLargeText<?>> logs, Charset charset, Long skip, Integer limit)
            throws IOException {
        List<String> texts = new ArrayList<>();
        for (AnnotatedLargeText<?> log : logs) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            log.writeRawLogTo(0, out);
            texts.add(out.toString(charset));
        }
        Stream<String> lines = texts.stream().flatMap(String::lines);
        // A negative count takes lines from the end; no skip and no limit means the last 100.
        int count = limit != null ? limit : skip == null ? -DEFAULT_LINES : DEFAULT_LINES;
        if ((skip == null || skip >= 0) && count >= 0) {
            return new BuildLogResponse(lines.skip(skip == null ? 0 : skip).limit(count).toList(), -1);
        }
        List<String> all = lines.toList();
        int total = all.size();
        int from = (int) (skip == null ? 0 : skip < 0 ? Math.max(0, total + skip) : Math.min(skip, total));
        int to = count < 0 ? total : (int) Math.min(total, (long) from + count);
        if (count < 0) {
            from = Math.max(from, total + count);
        }
        return new BuildLogResponse(all.subList(from, to), total);
    }
}
