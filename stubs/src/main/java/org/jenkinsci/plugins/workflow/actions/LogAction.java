/* Stand-in for the Jenkins API: the log that a step wrote. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.console.AnnotatedLargeText;
import hudson.model.Action;

public class LogAction implements Action {
    private final AnnotatedLargeText<?> text;

    public LogAction(AnnotatedLargeText<?> text) {
        this.text = text;
    }

    public AnnotatedLargeText<?> getLogText() {
        return text;
    }
}
