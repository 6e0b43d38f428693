/* Stand-in for the Jenkins API: a Pipeline interrupted with a result and its causes. */
package org.jenkinsci.plugins.workflow.steps;

import hudson.model.Result;

import java.util.List;

import jenkins.model.CauseOfInterruption;

public class FlowInterruptedException extends InterruptedException {
    private final Result result;
    private final List<CauseOfInterruption> causes;

    public FlowInterruptedException(Result result, CauseOfInterruption... causes) {
        this.result = result;
        this.causes = List.of(causes);
    }

    public Result getResult() {
        return result;
    }

    public List<CauseOfInterruption> getCauses() {
        return causes;
    }
}
