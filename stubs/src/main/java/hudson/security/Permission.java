/* Stand-in for the Jenkins API: a permission, such as Job/Read. */
package hudson.security;

public final class Permission {
    private final String name;

    public Permission(String group, String name) {
        this.name = group + "/" + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
