/*
 * Stand-in for the Jenkins API: a node of a flow graph, with its parents and actions. The blocks that
 * enclose a node are derived from the parent links.
 */
package org.jenkinsci.plugins.workflow.graph;

import hudson.model.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jenkinsci.plugins.workflow.actions.LabelAction;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class FlowNode {
    private final String id;
    private final List<FlowNode> parents;
    private final List<Action> actions = new CopyOnWriteArrayList<>();

    public FlowNode(FlowExecution execution, String id, FlowNode... parents) {
        this.id = id;
        this.parents = List.of(parents);
        execution.onNewHead(this);
    }

    public String getId() {
        return id;
    }

    public List<FlowNode> getParents() {
        return parents;
    }

    public String getDisplayName() {
        LabelAction label = getAction(LabelAction.class);
        return label != null ? label.getDisplayName() : id;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public <T extends Action> T getAction(Class<T> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public <T extends Action> T getPersistentAction(Class<T> type) {
        return getAction(type);
    }

    /** The blocks around this node, innermost first. */
    public List<BlockStartNode> iterateEnclosingBlocks() {
        List<BlockStartNode> blocks = new ArrayList<>();
        for (BlockStartNode block = enclosingBlock(); block != null; block = block.enclosingBlock()) {
            blocks.add(block);
        }
        return blocks;
    }

    public List<String> getAllEnclosingIds() {
        return iterateEnclosingBlocks().stream().map(FlowNode::getId).toList();
    }

    /** A block end sits where its start sits; a closed block before a node is passed over. */
    BlockStartNode enclosingBlock() {
        FlowNode node = this instanceof BlockEndNode<?> end ? end.getStartNode() : this;
        if (node.parents.isEmpty()) {
            return null;
        }
        FlowNode parent = node.parents.get(0);
        return parent instanceof BlockStartNode start ? start : parent.enclosingBlock();
    }
}
