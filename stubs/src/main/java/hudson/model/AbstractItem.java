/* Stand-in for the Jenkins API: the name, URL and rights of an item. Items here sit at the top level. */
package hudson.model;

import hudson.security.ACL;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public abstract class AbstractItem implements TopLevelItem {
    private final String name;
    private final ACL acl = new ACL();

    protected AbstractItem(String name) {
        this.name = name;
    }

    @Exported
    public String getName() {
        return name;
    }

    @Exported
    @Override
    public String getFullName() {
        return name;
    }

    @Exported
    public String getUrl() {
        return "job/" + name + "/";
    }

    @Override
    public ACL getACL() {
        return acl;
    }
}
