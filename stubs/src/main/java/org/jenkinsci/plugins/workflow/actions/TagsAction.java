/* Stand-in for the Jenkins API: named tags on a flow node. */
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Action;

import java.util.Map;

import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class TagsAction implements Action {
    private final Map<String, String> tags;

    public TagsAction(String tag, String value) {
        this.tags = Map.of(tag, value);
    }

    /** The value of the node's tag, or null. */
    public static String getTagValue(FlowNode node, String tag) {
        TagsAction action = node.getPersistentAction(TagsAction.class);
        return action == null ? null : action.tags.get(tag);
    }
}
