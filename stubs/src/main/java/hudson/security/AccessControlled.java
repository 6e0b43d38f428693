/* Stand-in for the Jenkins API: an object with its own rights. */
package hudson.security;

public interface AccessControlled {
    ACL getACL();

    default boolean hasPermission(Permission permission) {
        return getACL().hasPermission(permission);
    }

    default void checkPermission(Permission permission) {
        getACL().checkPermission(permission);
    }
}
