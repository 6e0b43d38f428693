/* Stand-in for the Jenkins API: the causes of a queued task. */
package hudson.model;

import java.util.List;

public class CauseAction implements Action {
    private final List<Cause> causes;

    public CauseAction(Cause... causes) {
        this.causes = List.of(causes);
    }

    public List<Cause> getCauses() {
        return causes;
    }
}
