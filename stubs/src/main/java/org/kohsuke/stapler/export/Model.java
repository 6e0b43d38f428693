/* Stand-in for the Jenkins API: writes the @Exported properties of a bean that the tree names, nested beans the same way. */
package org.kohsuke.stapler.export;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class Model<T> {
    public void writeTo(T bean, NamedPathPruner pruner, DataWriter writer) throws IOException {
        writer.write(properties(bean, pruner));
    }

    private static Map<String, Object> properties(Object bean, NamedPathPruner pruner) throws IOException {
        Map<String, Object> properties = new LinkedHashMap<>();
        // Only annotated public methods are read here, while Stapler's Model also exports
        // annotated fields.
        for (Method getter : bean.getClass().getMethods()) {
            String name = getter.getName().replaceFirst("^(get|is)", "");
            name = name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
            NamedPathPruner child = pruner.accept(name);
            if (child == null || !getter.isAnnotationPresent(Exported.class)) {
                continue;
            }
            try {
                Object value = getter.invoke(bean);
                boolean nested = value != null && value.getClass().isAnnotationPresent(ExportedBean.class);
                properties.put(name, nested ? properties(value, child) : value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IOException("Cannot export " + name, e);
            }
        }
        return properties;
    }
}
