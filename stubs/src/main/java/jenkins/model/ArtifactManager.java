/* Stand-in for the Jenkins API: where a build keeps its artifacts. */
package jenkins.model;

import jenkins.util.VirtualFile;

public interface ArtifactManager {
    VirtualFile root();
}
