/* Stand-in for the Jenkins API: global switches. */
package hudson;

public final class Functions {
    private Functions() {}

    /** Whether reading artifacts needs Run.ARTIFACTS; off unless the system property turns it on. */
    public static boolean isArtifactsPermissionEnabled() {
        return Boolean.getBoolean("hudson.security.ArtifactsPermission");
    }
}
