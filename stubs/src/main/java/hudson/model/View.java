/* Stand-in for the Jenkins API: a named view of items. */
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.util.Collection;
import java.util.List;

import jenkins.model.Jenkins;

public class View implements AccessControlled {
    public static final Permission READ = new Permission("View", "Read");

    private final String name;
    /** Null for the "all" view, which holds every item. */
    private final List<TopLevelItem> items;
    private final ACL acl = new ACL();

    public View(String name, List<TopLevelItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getViewName() {
        return name;
    }

    public String getUrl() {
        return "view/" + name + "/";
    }

    public Collection<TopLevelItem> getItems() {
        return items == null ? Jenkins.get().getItems() : items;
    }

    @Override
    public ACL getACL() {
        return acl;
    }
}
