/* Stand-in for the Jenkins API: the node that closes a block, with the error the block ended with. */
package org.jenkinsci.plugins.workflow.graph;

import org.jenkinsci.plugins.workflow.actions.ErrorAction;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class BlockEndNode<START extends BlockStartNode> extends FlowNode {
    private final START start;

    public BlockEndNode(FlowExecution execution, String id, START start, FlowNode... parents) {
        super(execution, id, parents);
        this.start = start;
    }

    public START getStartNode() {
        return start;
    }

    public ErrorAction getError() {
        return getAction(ErrorAction.class);
    }
}
