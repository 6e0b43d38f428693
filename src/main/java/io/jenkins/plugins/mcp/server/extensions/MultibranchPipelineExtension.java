/*
 * Exposes an MCP tool that queues branch indexing for a Multibranch Pipeline, and is loaded only
 * when the workflow-multibranch plugin is present. The tool looks up the item by full name, checks
 * that it is a multibranch project the caller may build, and then works under the queue lock.
 * There it reports a scan that is already queued or running instead of adding a duplicate, or
 * schedules a new one. Each result carries a status, an optional queue id and the scan page URL.
 */
package io.jenkins.plugins.mcp.server.extensions;

import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Item;
import hudson.model.Queue;

import io.jenkins.plugins.mcp.server.McpServerExtension;
import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;

import jakarta.annotation.Nullable;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.variant.OptionalExtension;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;

@OptionalExtension(requirePlugins = "workflow-multibranch")
public class MultibranchPipelineExtension implements McpServerExtension {

    public enum ScanStatus {
        SCHEDULED,
        ALREADY_QUEUED,
        ALREADY_RUNNING
    }

    /**
     * queueId is null only for ALREADY_RUNNING; SCHEDULED and ALREADY_QUEUED return the id of the
     * queue item.
     */
    public record ScanResult(
            ScanStatus status, @Nullable Long queueId, String scanUrl) {}

    @Tool(
            description = "Schedule branch indexing for an existing Multibranch Pipeline using its configured SCM sources and "
                    + "build strategies. Returns SCHEDULED, ALREADY_QUEUED, or ALREADY_RUNNING, along with the Jenkins scan "
                    + "page and the queue ID when available. Use getQueueItem to inspect a queued scan.",
            structuredOutput = true)
    public ScanResult scanMultibranchPipeline(
            @ToolParam(description = "Full path of the Multibranch Pipeline parent (e.g., 'folder/my-pipeline')")
                    String jobFullName) {

        if (jobFullName == null || jobFullName.isBlank()) {
            throw new IllegalArgumentException("jobFullName is required");
        }

        Jenkins jenkins = Jenkins.get();
        Item item = jenkins.getItemByFullName(jobFullName);
        if (item == null) {
            throw new IllegalArgumentException("No readable Jenkins item found at '" + jobFullName + "'");
        }
        if (!(item instanceof WorkflowMultiBranchProject project)) {
            throw new IllegalArgumentException("Jenkins item '" + jobFullName
                    + "' is not a Multibranch Pipeline");
        }

        // checkPermission throws when the caller lacks BUILD, so nothing is queued and no URL is
        // returned.
        project.checkPermission(Item.BUILD);

        String scanPath = project.getComputation().getUrl();
        String rootUrl = jenkins.getRootUrl();
        // When no root URL is configured, getRootUrl returns null and the result falls back to the
        // relative scan page path.
        String scanUrl = rootUrl == null ? scanPath : rootUrl + scanPath;

        // Holding the queue lock makes the queued check, the running check and the scheduling one
        // atomic step, so two concurrent calls cannot both schedule a scan.
        return Queue.callWithLock(() -> {
            Queue.Item queued = jenkins.getQueue().getItem(project);
            if (queued != null) {
                return new ScanResult(ScanStatus.ALREADY_QUEUED, queued.getId(), scanUrl);
            }

            if (project.getComputation().isBuilding()) {
                return new ScanResult(ScanStatus.ALREADY_RUNNING, null, scanUrl);
            }

            if (!project.isBuildable()) {
                throw new IllegalStateException("Multibranch Pipeline '" + jobFullName
                        + "' must be enabled and have a branch source to scan");
            }

            // A quiet period of 0 queues the scan at once, and the no-argument UserIdCause records
            // the current user as the trigger.
            Queue.Item scheduled = project.scheduleBuild2(
                    0, new Action[] {new CauseAction(new Cause.UserIdCause())});
            if (scheduled == null) {
                throw new IllegalStateException("Jenkins refused to queue a scan for '" + jobFullName + "'");
            }

            return new ScanResult(ScanStatus.SCHEDULED, scheduled.getId(), scanUrl);
        });
    }
}
