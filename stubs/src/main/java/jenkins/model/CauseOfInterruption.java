/* Stand-in for the Jenkins API: why a build was interrupted. */
package jenkins.model;

public abstract class CauseOfInterruption {
    public abstract String getShortDescription();
}
