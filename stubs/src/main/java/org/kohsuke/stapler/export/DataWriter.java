/* Stand-in for the Jenkins API: writes exported values as JSON, alone or in an array. */
package org.kohsuke.stapler.export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;

/**
 * Unlike Stapler's DataWriter interface, this class writes each whole value as JSON through
 * Jackson.
 */
public final class DataWriter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Writer out;
    private boolean comma;

    DataWriter(Writer out) {
        this.out = out;
    }

    public void startArray() throws IOException {
        value("[");
        comma = false;
    }

    public void endArray() throws IOException {
        out.write(']');
        comma = true;
    }

    void write(Object value) throws IOException {
        value(MAPPER.writeValueAsString(value));
    }

    private void value(String json) throws IOException {
        if (comma) {
            out.write(',');
        }
        out.write(json);
        comma = true;
    }
}
