/* Stand-in for the Jenkins API: settings read from system properties. */
package jenkins.util;

public final class SystemProperties {
    private SystemProperties() {}

    public static Integer getInteger(String name, Integer defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
