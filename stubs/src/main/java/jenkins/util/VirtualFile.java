/* Stand-in for the Jenkins API: a file or folder, here one on the local disk. */
package jenkins.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VirtualFile {
    private final File file;

    private VirtualFile(File file) {
        this.file = file;
    }

    public static VirtualFile forFile(File file) {
        return new VirtualFile(file);
    }

    public VirtualFile child(String name) {
        return new VirtualFile(new File(file, name));
    }

    /** The target of a symbolic link, or null when this is not one. */
    public String readLink() throws IOException {
        Path path = file.toPath();
        return Files.isSymbolicLink(path) ? Files.readSymbolicLink(path).toString() : null;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public long length() {
        return file.length();
    }

    public InputStream open() throws IOException {
        return new FileInputStream(file);
    }
}
