/* Stand-in for the Jenkins API: a Pipeline's flow graph, known by its heads, the newest nodes. */
package org.jenkinsci.plugins.workflow.flow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class FlowExecution {
    private final List<FlowNode> heads = new CopyOnWriteArrayList<>();
    private volatile boolean complete;

    public List<FlowNode> getCurrentHeads() {
        return heads;
    }

    /** A new node replaces its parents among the heads. */
    public void onNewHead(FlowNode node) {
        heads.removeAll(node.getParents());
        heads.add(node);
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
