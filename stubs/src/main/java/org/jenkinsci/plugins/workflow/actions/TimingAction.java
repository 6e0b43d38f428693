/* Stand-in for the Jenkins API: when a flow node started. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;

import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class TimingAction implements Action {
    private final long startTime;

    public TimingAction(long startTime) {
        this.startTime = startTime;
    }

    /** The node's start time in millis, or 0 when it was not recorded. */
    public static long getStartTime(FlowNode node) {
        TimingAction action = node.getAction(TimingAction.class);
        return action == null ? 0 : action.startTime;
    }
}
