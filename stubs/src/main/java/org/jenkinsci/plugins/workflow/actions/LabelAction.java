/* Stand-in for the Jenkins API: the label of a block that is a stage or a parallel branch. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;

public class LabelAction implements Action {
    private final String displayName;

    public LabelAction(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
