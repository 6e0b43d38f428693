/* Stand-in for the Jenkins API: log text, here held in memory as bytes. */
package hudson.console;

import java.io.IOException;
import java.io.OutputStream;

public class AnnotatedLargeText<T> {
    private final byte[] bytes;

    public AnnotatedLargeText(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Writes the bytes from {@code start} on and gives the offset reached. */
    public long writeRawLogTo(long start, OutputStream out) throws IOException {
        out.write(bytes, (int) start, bytes.length - (int) start);
        return bytes.length;
    }
}
