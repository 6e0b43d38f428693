/* Stand-in for the Jenkins API: gives the export model of a class. */
package org.kohsuke.stapler.export;

public class ModelBuilder {
    public <T> Model<T> get(Class<T> type) {
        return new Model<>();
    }
}
