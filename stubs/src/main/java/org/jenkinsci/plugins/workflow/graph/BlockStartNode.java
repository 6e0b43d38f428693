/* Stand-in for the Jenkins API: the node that opens a block. */
package org.jenkinsci.plugins.workflow.graph;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class BlockStartNode extends FlowNode {
    public BlockStartNode(FlowExecution execution, String id, FlowNode... parents) {
        super(execution, id, parents);
    }
}
