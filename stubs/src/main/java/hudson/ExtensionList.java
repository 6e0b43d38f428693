/* Stand-in for the Jenkins API: the extensions that the SezPoz index names, one instance per class. */
package hudson;

import java.util.ArrayList;
import java.util.List;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.jenkinsci.plugins.variant.OptionalExtension;

public final class ExtensionList<T> extends ArrayList<T> {
    private static List<Object> all;

    private ExtensionList(Class<T> type) {
        for (Object extension : all()) {
            if (type.isInstance(extension)) {
                add(type.cast(extension));
            }
        }
    }

    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return new ExtensionList<>(type);
    }

    public static <T> T lookupFirst(Class<T> type) {
        // Throws IndexOutOfBoundsException when nothing matches, where Jenkins throws
        // IllegalStateException.
        return lookup(type).get(0);
    }

    public <U extends T> U getInstance(Class<U> type) {
        return stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private static synchronized List<Object> all() {
        if (all == null) {
            List<Object> found = new ArrayList<>();
            try {
                for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                    found.add(item.instance());
                }
                // requirePlugins is ignored, so every optional extension loads; Jenkins skips one
                // whose plugins are absent.
                for (IndexItem<OptionalExtension, Object> item : Index.load(OptionalExtension.class, Object.class)) {
                    found.add(item.instance());
                }
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            }
            all = found;
        }
        return all;
    }
}
