/* Stand-in for the Jenkins API: string helpers. */
package hudson;

public final class Util {
    private Util() {}

    /** The trimmed text, or null when it is null or blank. */
    public static String fixEmptyAndTrim(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
