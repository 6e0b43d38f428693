/* Stand-in for the Jenkins API: the rights on one object; all are granted unless denied here. There is no sign-in. */
package hudson.security;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ACL {
    private final Set<Permission> denied = ConcurrentHashMap.newKeySet();

    public void deny(Permission permission) {
        denied.add(permission);
    }

    public boolean hasPermission(Permission permission) {
        return !denied.contains(permission);
    }

    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new AccessDeniedException("anonymous is missing the " + permission + " permission");
        }
    }
}
