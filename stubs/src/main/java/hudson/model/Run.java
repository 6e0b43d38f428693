/*
 * Stand-in for the Jenkins API: one build of a job. It runs until it gets a result, and its artifacts
 * are the files under jobs/NAME/builds/N/archive/ in the Jenkins root folder.
 */
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;
import jenkins.util.VirtualFile;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> implements AccessControlled {
    public static final Permission ARTIFACTS = new Permission("Run", "Artifacts");

    private final JobT job;
    private final int number;
    private final long timestamp = System.currentTimeMillis();
    private final ACL acl = new ACL();
    private volatile Result result;

    @SuppressWarnings("unchecked")
    protected Run(JobT job) {
        this.job = job;
        job.builds.add((RunT) this);
        this.number = job.builds.size();
    }

    @Exported
    public int getNumber() {
        return number;
    }

    @Exported
    public Result getResult() {
        return result;
    }

    /**
     * Replaces any earlier result, whereas Jenkins only lets a result get worse.
     */
    public void setResult(Result result) {
        this.result = result;
    }

    @Exported
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Any result ends the build here, whereas Jenkins decides by the run's lifecycle state, so
     * there a build that has a result can still be running.
     */
    public boolean isBuilding() {
        return result == null;
    }

    public String getUrl() {
        return job.getUrl() + number + "/";
    }

    public String getFullDisplayName() {
        return job.getFullName() + " #" + number;
    }

    /**
     * Always UTF-8 here; Jenkins gives the charset the build recorded, or the default charset.
     */
    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public File getArtifactsDir() {
        return new File(Jenkins.get().getRootDir(), "jobs/" + job.getFullName() + "/builds/" + number + "/archive");
    }

    public ArtifactManager getArtifactManager() {
        return () -> VirtualFile.forFile(getArtifactsDir());
    }

    /** The first artifacts in path order, at most {@code n}. */
    public List<Artifact> getArtifactsUpTo(int n) {
        Path dir = getArtifactsDir().toPath();
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).sorted().limit(n)
                    .map(file -> new Artifact(dir.relativize(file).toString().replace(File.separatorChar, '/'),
                            file.toFile().length()))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ACL getACL() {
        return acl;
    }

    /** An archived file, by its path under the archive folder. */
    public static final class Artifact {
        public final String relativePath;
        private final long size;

        Artifact(String relativePath, long size) {
            this.relativePath = relativePath;
            this.size = size;
        }

        public String getFileName() {
            return relativePath.substring(relativePath.lastIndexOf('/') + 1);
        }

        public long getFileSize() {
            return size;
        }

        public String getHref() {
            return relativePath;
        }
    }
}
