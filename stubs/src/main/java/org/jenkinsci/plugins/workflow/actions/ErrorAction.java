/* Stand-in for the Jenkins API: the error that a flow node ended with. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;

import java.util.Comparator;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.graphanalysis.DepthFirstScanner;

public class ErrorAction implements Action {
    private final Throwable error;

    public ErrorAction(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    /** The first node, by id, that ended with this error, or null when none did. */
    public static FlowNode findOrigin(Throwable error, FlowExecution execution) {
        return new DepthFirstScanner().allNodes(execution).stream()
                .filter(node -> node.getAction(ErrorAction.class) != null
                        && node.getAction(ErrorAction.class).getError() == error)
                .min(Comparator.comparingLong(node -> Long.parseLong(node.getId())))
                .orElse(null);
    }
}
