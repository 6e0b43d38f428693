/* Stand-in for the Jenkins API: a warning that a step raised, with the result it stands for. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;
import hudson.model.Result;

public class WarningAction implements Action {
    private final Result result;

    public WarningAction(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
