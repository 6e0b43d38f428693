/* Stand-in for the Jenkins API: the export formats; the stand-in writes JSON only. */
package org.kohsuke.stapler.export;

import java.io.Writer;

public enum Flavor {
    JSON;

    public DataWriter createDataWriter(Object bean, Writer out) {
        return new DataWriter(out);
    }
}
