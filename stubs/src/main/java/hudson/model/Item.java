/* Stand-in for the Jenkins API: a job or project, known by its full name. */
package hudson.model;

import hudson.security.AccessControlled;
import hudson.security.Permission;

public interface Item extends AccessControlled {
    Permission READ = new Permission("Job", "Read");
    Permission BUILD = new Permission("Job", "Build");

    String getFullName();
}
