/* Stand-in for the Jenkins API: a tree such as "name,lastBuild[number,result]" that limits what is exported. */
package org.kohsuke.stapler.export;

import java.util.HashMap;
import java.util.Map;

public class NamedPathPruner {
    private final Map<String, NamedPathPruner> children = new HashMap<>();

    public NamedPathPruner(String spec) {
        if (parse(spec, 0) != spec.length()) {
            throw new IllegalArgumentException("Unbalanced tree: " + spec);
        }
    }

    private NamedPathPruner() {}

    /** Reads names up to a closing bracket or the end, and gives the index where it stopped. */
    private int parse(String spec, int i) {
        while (i < spec.length() && spec.charAt(i) != ']') {
            int start = i;
            while (i < spec.length() && ",[]".indexOf(spec.charAt(i)) < 0) {
                i++;
            }
            NamedPathPruner child = new NamedPathPruner();
            children.put(spec.substring(start, i).trim(), child);
            if (i < spec.length() && spec.charAt(i) == '[') {
                i = child.parse(spec, i + 1);
                if (i == spec.length()) {
                    throw new IllegalArgumentException("Unbalanced tree: " + spec);
                }
                i++;
            }
            if (i < spec.length() && spec.charAt(i) == ',') {
                i++;
            }
        }
        return i;
    }

    /** The pruner for the named property's value, or null when the tree leaves it out. */
    NamedPathPruner accept(String property) {
        return children.get(property);
    }
}
