/* Stand-in for the Jenkins API: walks a flow graph from its heads through the parent links. */
package org.jenkinsci.plugins.workflow.graphanalysis;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class DepthFirstScanner {
    public Collection<FlowNode> allNodes(FlowExecution execution) {
        Set<FlowNode> seen = new LinkedHashSet<>();
        Deque<FlowNode> next = new ArrayDeque<>(execution.getCurrentHeads());
        while (!next.isEmpty()) {
            FlowNode node = next.pop();
            if (seen.add(node)) {
                node.getParents().forEach(next::push);
            }
        }
        return seen;
    }
}
