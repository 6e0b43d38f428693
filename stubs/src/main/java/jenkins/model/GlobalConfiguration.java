/* Stand-in for the Jenkins API: a global setting, saved as XML in the Jenkins root folder and read back by load. */
package jenkins.model;

import com.thoughtworks.xstream.XStream;

import hudson.ExtensionList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public abstract class GlobalConfiguration {
    private static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.allowTypeHierarchy(GlobalConfiguration.class);
    }

    public static ExtensionList<GlobalConfiguration> all() {
        return ExtensionList.lookup(GlobalConfiguration.class);
    }

    private File file() {
        return new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml");
    }

    public synchronized void load() {
        if (file().exists()) {
            XSTREAM.fromXML(file(), this);
        }
    }

    public synchronized void save() {
        try (OutputStream out = new FileOutputStream(file())) {
            XSTREAM.toXML(this, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
