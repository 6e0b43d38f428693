/* Stand-in for the Jenkins API: the name of a parallel branch. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;

public class ThreadNameAction implements Action {
    private final String threadName;

    public ThreadNameAction(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return threadName;
    }
}
