/*
 * Exposes two read-only MCP tools over Jenkins views: one lists the views the caller may read, the
 * other returns one sorted, permission-filtered page of a named view's jobs. Both read from the
 * Jenkins singleton on every call and keep no state between calls.
 */
package io.jenkins.plugins.mcp.server.extensions;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.TopLevelItem;
import hudson.model.View;

import io.jenkins.plugins.mcp.server.McpServerExtension;
import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;

import java.util.Comparator;
import java.util.List;

import jenkins.model.Jenkins;

@Extension
public class ViewExtension implements McpServerExtension {
    /** Jenkins view metadata returned to the agent. */
    public record ViewInfo(String name, String url) {}

    @Tool(
            description = "List accessible Jenkins views",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public List<ViewInfo> getViews() {
        // Views the caller cannot read are dropped silently instead of failing the whole call.
        return Jenkins.get().getViews().stream()
                .filter(view -> view.hasPermission(View.READ))
                .map(view -> new ViewInfo(view.getViewName(), view.getUrl()))
                .toList();
    }

    @Tool(
            description = "Get a paginated list of jobs belonging to a Jenkins view",
            defaultTree = "name,fullName,url,color,lastBuild[number,result,timestamp]",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public List<TopLevelItem> getViewJobs(
            @ToolParam(description = "Name of the Jenkins view") String viewName,
            @ToolParam(description = "Zero-based starting index", required = false) Integer skip,
            @ToolParam(description = "Maximum number of items to return, up to 10", required = false) Integer limit) {
        if (viewName == null || viewName.isBlank()) {
            return List.of();
        }
        var view = Jenkins.get().getView(viewName);
        if (view == null) {
            return List.of();
        }
        // Unlike the silent item filtering below, this throws when the caller lacks READ on the
        // view itself.
        view.checkPermission(View.READ);
        int effectiveSkip = skip != null && skip >= 0 ? skip : 0;
        // Out-of-range limits fall back to 10 rather than being clamped, so 25 yields 10, while 0
        // yields an empty list.
        int effectiveLimit = limit != null && limit >= 0 && limit <= 10 ? limit : 10;
        // Filtering before skipping means skip counts only readable jobs, and sorting by full name
        // keeps pages stable: skip 10, limit 10 returns readable jobs 11–20.
        return view.getItems().stream()
                .filter(item -> item.hasPermission(Item.READ))
                .sorted(Comparator.comparing(TopLevelItem::getFullName))
                .skip(effectiveSkip)
                .limit(effectiveLimit)
                .toList();
    }
}
