/*
 * Exposes two read-only tools over a Pipeline build's flow graph: one lists every labelled block
 * (stage or parallel branch) with its status, timing, parent and error message, and one gathers
 * the log text of the nodes inside one such block. Both resolve the build the same way and then
 * build a FlowGraph, which loads all nodes once, sorts them by numeric id, indexes block end nodes
 * by their start id and collects the labelled block starts. Stage ids returned by the first tool
 * are start-node ids, and the second tool accepts only those ids.
 */
package io.jenkins.plugins.mcp.server.extensions;

import hudson.console.AnnotatedLargeText;
import hudson.model.Result;
import hudson.model.Run;

import io.jenkins.plugins.mcp.server.McpServerExtension;
import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;
import io.jenkins.plugins.mcp.server.extensions.util.JenkinsUtil;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jenkins.model.CauseOfInterruption;

import org.jenkinsci.plugins.variant.OptionalExtension;
import org.jenkinsci.plugins.workflow.actions.ErrorAction;
import org.jenkinsci.plugins.workflow.actions.LabelAction;
import org.jenkinsci.plugins.workflow.actions.LogAction;
import org.jenkinsci.plugins.workflow.actions.TagsAction;
import org.jenkinsci.plugins.workflow.actions.ThreadNameAction;
import org.jenkinsci.plugins.workflow.actions.TimingAction;
import org.jenkinsci.plugins.workflow.actions.WarningAction;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.flow.FlowExecutionOwner;
import org.jenkinsci.plugins.workflow.graph.BlockEndNode;
import org.jenkinsci.plugins.workflow.graph.BlockStartNode;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.graphanalysis.DepthFirstScanner;
import org.jenkinsci.plugins.workflow.steps.FlowInterruptedException;

/**
 * Extension for reading a Pipeline build's stages and parallel branches, and the log of one of them.
 */
@OptionalExtension(requirePlugins = "workflow-job")
public class PipelineStagesExtension implements McpServerExtension {

    /** Tag holding a stage's status; skipped stages have a value starting with `SKIPPED`. */
    static final String STAGE_STATUS_TAG = "STAGE_STATUS";

    /** Status tag value of a stage that failed while the build went on. */
    static final String FAILED_AND_CONTINUED = "FAILED_AND_CONTINUED";

    /**
     * Tells a stage from a parallel branch; FlowGraph.describe picks PARALLEL_BRANCH only when the
     * start node carries a ThreadNameAction.
     */
    public enum StageType {
        /** A `stage(...)` block. */
        STAGE,
        /** A branch of a `parallel`. */
        PARALLEL_BRANCH
    }

    /**
     * Status reported for a stage, derived in FlowGraph.describe from tags, the block's end node,
     * the run's result or warnings raised inside it.
     */
    public enum StageStatus {
        SUCCESS,
        FAILURE,
        UNSTABLE,
        ABORTED,
        /** Marked as skipped by the stage status tag. */
        SKIPPED,
        NOT_BUILT,
        /** Still running, so the duration is measured up to now. */
        IN_PROGRESS
    }

    /**
     * One stage or parallel branch, identified by its id, which is what
     * `getStageLog` takes. Stages are listed in the order they started.
     */
    public record PipelineStage(
            String id,
            String name,
            StageType type,
            /** The stage or parallel branch this one runs inside, or null at the top level. */
            String parentId,
            StageStatus status,
            /** When it started, in millis since the epoch (0 when that was not recorded). */
            long startTimeMillis,
            /** How long it ran, measured up to now for a stage still in progress (0 when not known). */
            long durationMillis,
            /** The message of the error raised inside this stage when it failed or was aborted, otherwise null. */
            String errorMessage) {}

    /**
     * buildNumber is the number of the build actually read, so it is filled in even when the
     * caller passed no build number and the last build was used.
     */
    public record PipelineStagesResponse(
            int buildNumber,
            /** Whether the build is still running. */
            boolean building,
            List<PipelineStage> stages) {}

    @Tool(
            description = "Get the stages and parallel branches of a Pipeline build, in the order "
                    + "they started. Each entry has its 'id', 'name', 'type' (STAGE or PARALLEL_BRANCH), "
                    + "'parentId' (the enclosing stage or branch, null at the top level), 'status' "
                    + "(SUCCESS, FAILURE, UNSTABLE, ABORTED, SKIPPED, NOT_BUILT or IN_PROGRESS), "
                    + "'startTimeMillis', 'durationMillis' (up to now for a stage still running) and "
                    + "'errorMessage' when it failed or was aborted. "
                    + "Works on running builds. Pass an 'id' to getStageLog to read the log of one stage.",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public PipelineStagesResponse getPipelineStages(
            @ToolParam(description = "Job full name of the Jenkins job (e.g., 'folder/job-name')")
                    String jobFullName,
            @Nullable
                    @ToolParam(
                            description = "The build number (optional, if not provided, uses the last build)",
                            required = false)
                    Integer buildNumber) {
        // When no build can be resolved the tool answers null instead of throwing, whereas a build
        // without a flow graph throws in FlowGraph.of.
        Run<?, ?> run = JenkinsUtil.getBuildByNumberOrLast(jobFullName, buildNumber).orElse(null);
        if (run == null) {
            return null;
        }
        // Building the graph loads and sorts every node of the run on each call; nothing is cached
        // between tool calls.
        FlowGraph graph = FlowGraph.of(run);
        List<PipelineStage> stages = new ArrayList<>();
        // stageStarts is already in numeric id order, so the response lists stages in the order
        // their start nodes were created.
        for (BlockStartNode start : graph.stageStarts) {
            stages.add(graph.describe(start));
        }
        return new PipelineStagesResponse(run.getNumber(), run.isBuilding(), stages);
    }

    @Tool(
            description = "Retrieves the log lines of one stage or parallel branch of a Pipeline build, "
                    + "including the stages and branches nested in it. Lines from parallel branches "
                    + "inside it are in the order the steps started. "
                    + "'skip' and 'limit' work as in getBuildLog: with neither, the last 100 lines are "
                    + "returned, and a negative 'skip' counts from the end. There is no cursor; "
                    + "'totalLines' is exact for end-relative reads and -1 for forward reads. "
                    + "Pipeline step markers such as '[Pipeline] sh' are not part of a stage log.",
            annotations = @Tool.Annotations(readOnlyHint = true, destructiveHint = false))
    public BuildLogsExtension.BuildLogResponse getStageLog(
            @ToolParam(description = "Job full name of the Jenkins job (e.g., 'folder/job-name')")
                    String jobFullName,
            @Nullable
                    @ToolParam(
                            description = "The build number (optional, if not provided, uses the last build)",
                            required = false)
                    Integer buildNumber,
            @ToolParam(description = "The 'id' of the stage or parallel branch, as returned by getPipelineStages")
                    String stageId,
            @Nullable
                    @ToolParam(
                            description =
                                    "The skip (optional, if not provided, returns from the first line). Negative values function as 'from the end', with -1 meaning starting with the last line",
                            required = false)
                    Long skip,
            @Nullable
                    @ToolParam(
                            description =
                                    "The number of lines to return (optional; if neither limit nor skip is provided, "
                                            + "returns the LAST 100 lines; with skip set, defaults to 100 lines forward), "
                                            + "positive values return lines from the start, negative values return lines from the end",
                            required = false)
                    Integer limit)
            throws IOException {
        // Resolves the build exactly as getPipelineStages does, so an id obtained from that tool
        // refers to the same run when the same job and build number are passed.
        Run<?, ?> run = JenkinsUtil.getBuildByNumberOrLast(jobFullName, buildNumber).orElse(null);
        if (run == null) {
            return null;
        }
        FlowGraph graph = FlowGraph.of(run);
        // Ids are matched as exact strings against labelled block starts only, so the id of any
        // other node, such as a step inside a stage, is rejected with IllegalArgumentException.
        BlockStartNode stage = graph.stageStarts.stream()
                .filter(start -> start.getId().equals(stageId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Build #" + run.getNumber() + " of " + jobFullName
                        + " has no stage or parallel branch with id '" + stageId + "'"));
        // Each node with a LogAction contributes its own log text; the list keeps node id order,
        // which places lines of interleaved parallel branches in step start order rather than time
        // of writing.
        List<AnnotatedLargeText<?>> logs = new ArrayList<>();
        for (FlowNode node : graph.nodesIn(stage)) {
            LogAction logAction = node.getAction(LogAction.class);
            if (logAction != null) {
                logs.add(logAction.getLogText());
            }
        }
        // Paging and the default of the last 100 lines are left entirely to
        // BuildLogsExtension.readLines, which gets the run's charset to decode the log text.
        return BuildLogsExtension.readLines(logs, run.getCharset(), skip, limit);
    }

    /**
     * The flow graph of one run: its nodes in id order, the end nodes that close each block,
     * and the block starts that are stages or parallel branches.
     */
    private static final class FlowGraph {
        /**
         * Kept so describe can fall back on the run's overall result for blocks left open after
         * the execution completed.
         */
        private final Run<?, ?> run;
        private final FlowExecution execution;
        /** Every node, sorted by numeric id. */
        private final List<FlowNode> nodes;
        /** The end node that closes the block a start node opened, keyed by the start node's id. */
        private final Map<String, BlockEndNode<?>> endNodes = new HashMap<>();
        /** The block starts that are a stage or a parallel branch, in id order. */
        private final List<BlockStartNode> stageStarts = new ArrayList<>();

        /**
         * Fills the node list, the end-node index and the stage list in a single pass over the
         * sorted nodes.
         */
        private FlowGraph(Run<?, ?> run, FlowExecution execution) {
            this.run = run;
            this.execution = execution;
            // Copied into a mutable list because the scanner's result is sorted in place on the
            // next line.
            this.nodes = new ArrayList<>(new DepthFirstScanner().allNodes(execution));
            // Sorting numerically matters: as strings, ids 9, 10 and 11 would order as 10, 11, 9,
            // putting later nodes first.
            nodes.sort(NODE_ORDER);
            for (FlowNode node : nodes) {
                if (node instanceof BlockEndNode<?> end) {
                    // A start node with no entry here is a block still open, which describe treats
                    // as in progress or as cut short.
                    endNodes.put(end.getStartNode().getId(), end);
                } else if (node instanceof BlockStartNode start && start.getAction(LabelAction.class) != null) {
                    // Labelled blocks are the stages and parallel branches.
                    stageStarts.add(start);
                }
            }
        }

        /**
         * Requires a run that can act as a flow execution owner and whose execution is loaded;
         * anything else throws IllegalArgumentException with the run's display name.
         */
        static FlowGraph of(Run<?, ?> run) {
            if (run instanceof FlowExecutionOwner.Executable executable) {
                FlowExecutionOwner owner = executable.asFlowExecutionOwner();
                // Both a missing owner and an owner without a loaded execution lead to the same
                // error below.
                FlowExecution execution = owner != null ? owner.getOrNull() : null;
                if (execution == null) {
                    throw new IllegalArgumentException(run.getFullDisplayName()
                            + " has no flow graph yet (it has not started, or failed to start)");
                }
                return new FlowGraph(run, execution);
            }
            throw new IllegalArgumentException(run.getFullDisplayName() + " is not a Pipeline build");
        }

        /** Every node in a block, including its start node, in id order. */
        List<FlowNode> nodesIn(BlockStartNode start) {
            // Scans the whole sorted node list and checks each node's enclosing ids, so each call
            // costs time in proportion to the number of nodes.
            List<FlowNode> inside = new ArrayList<>();
            for (FlowNode node : nodes) {
                // The start node is added explicitly because it is not among its own enclosing
                // ids.
                if (node == start || node.getAllEnclosingIds().contains(start.getId())) {
                    inside.add(node);
                }
            }
            return inside;
        }

        /**
         * Builds one stage entry; the status checks below run in priority order, so a skipped tag
         * wins over an error, and an error wins over the failed-and-continued tag and warnings.
         */
        PipelineStage describe(BlockStartNode start) {
            BlockEndNode<?> end = endNodes.get(start.getId());
            // A start time of 0 means no TimingAction was recorded, which later forces the
            // duration to 0.
            long startTime = TimingAction.getStartTime(start);
            // For an open block the end is taken as now, so an in-progress stage that started at
            // 1000 read at 4500 reports 3500.
            long endTime = end != null ? TimingAction.getStartTime(end) : System.currentTimeMillis();
            // The clamp keeps the duration at 0 should the end time come before the start time;
            // with no start time the duration is 0 regardless of the end.
            long duration = startTime > 0 ? Math.max(0, endTime - startTime) : 0;
            String errorMessage = null;
            // The stage status tag marks skipped stages and stages that failed while the build went on.
            String tag = stageStatusTag(start);
            // An error is only read from a closed block; an open block never gets an error
            // message.
            Throwable error = end != null && end.getError() != null ? end.getError().getError() : null;
            StageStatus status;
            if (tag != null && tag.startsWith("SKIPPED")) {
                status = StageStatus.SKIPPED;
            } else if (end == null && !execution.isComplete()) {
                status = StageStatus.IN_PROGRESS;
            } else if (end == null) {
                // The execution completed while this block was still open.
                status = toStatus(run.getResult() != null ? run.getResult() : Result.ABORTED);
            } else if (error != null) {
                // Interruptions carry their own result, so an aborted build maps to ABORTED rather
                // than FAILURE; any other throwable counts as FAILURE.
                status = error instanceof FlowInterruptedException interrupted
                        ? toStatus(interrupted.getResult())
                        : StageStatus.FAILURE;
                // Only report the message when the error originated inside this block.
                FlowNode origin = ErrorAction.findOrigin(error, execution);
                // When findOrigin returns null the message is still reported; when the origin lies
                // outside this block the status stays but errorMessage remains null.
                if (origin == null || origin == start || origin.getAllEnclosingIds().contains(start.getId())) {
                    errorMessage = errorMessage(error);
                }
            } else if (FAILED_AND_CONTINUED.equals(tag)) {
                status = StageStatus.FAILURE;
            } else {
                // Otherwise the worst warning raised inside the stage decides.
                status = toStatus(worstWarning(start));
            }
            // Parallel branches take their name from the thread name; stages use the start node's
            // display name.
            ThreadNameAction branch = start.getAction(ThreadNameAction.class);
            return new PipelineStage(
                    start.getId(),
                    branch != null ? branch.getThreadName() : start.getDisplayName(),
                    branch != null ? StageType.PARALLEL_BRANCH : StageType.STAGE,
                    parentId(start),
                    status,
                    startTime,
                    duration,
                    errorMessage);
        }

        /** The stage status tag of the start node, or else of its single parent. */
        private static String stageStatusTag(BlockStartNode start) {
            // Only when the start node has no tag of its own and exactly one parent is the
            // parent's tag consulted; with no parents or several, the lookup stops here.
            String tag = TagsAction.getTagValue(start, STAGE_STATUS_TAG);
            if (tag == null && start.getParents().size() == 1) {
                tag = TagsAction.getTagValue(start.getParents().get(0), STAGE_STATUS_TAG);
            }
            return tag;
        }

        /** The worst warning result raised in the block, SUCCESS when there is none. */
        private Result worstWarning(BlockStartNode start) {
            // Starting from SUCCESS means a stage without warnings reports SUCCESS through
            // toStatus.
            Result worst = Result.SUCCESS;
            for (FlowNode node : nodesIn(start)) {
                WarningAction warning = node.getPersistentAction(WarningAction.class);
                // Only a strictly worse result replaces the current one, so warnings UNSTABLE then
                // FAILURE give FAILURE, and two UNSTABLE warnings keep the first.
                if (warning != null && warning.getResult().isWorseThan(worst)) {
                    worst = warning.getResult();
                }
            }
            return worst;
        }

        /** The id of the nearest enclosing labelled block, or null at the top level. */
        private String parentId(BlockStartNode start) {
            // Enclosing blocks are walked outward and unlabelled ones are passed over, so the
            // parent returned is always a block that is itself listed among the stages.
            for (BlockStartNode enclosing : start.iterateEnclosingBlocks()) {
                if (enclosing.getAction(LabelAction.class) != null) {
                    return enclosing.getId();
                }
            }
            return null;
        }

        /** The error's message, else the interruption causes or result, else the error's class name. */
        private static String errorMessage(Throwable error) {
            // A blank message is treated like a missing one and falls through to the fallbacks.
            String message = error.getMessage();
            if (message != null && !message.isBlank()) {
                return message;
            }
            if (error instanceof FlowInterruptedException interrupted) {
                // With causes, their short descriptions are joined by "; "; without any, the text
                // names the interruption's result, for example "Interrupted (ABORTED)".
                return interrupted.getCauses().isEmpty()
                        ? "Interrupted (" + interrupted.getResult() + ")"
                        : interrupted.getCauses().stream()
                                .map(CauseOfInterruption::getShortDescription)
                                .collect(Collectors.joining("; "));
            }
            // Last resort so a reported error always has some non-empty text.
            return error.getClass().getName();
        }

        /**
         * Maps a build result onto a stage status by comparing against the Result constants.
         */
        private static StageStatus toStatus(Result result) {
            if (result == Result.SUCCESS) {
                return StageStatus.SUCCESS;
            }
            if (result == Result.UNSTABLE) {
                return StageStatus.UNSTABLE;
            }
            if (result == Result.NOT_BUILT) {
                return StageStatus.NOT_BUILT;
            }
            if (result == Result.ABORTED) {
                return StageStatus.ABORTED;
            }
            // Every other result, including FAILURE itself and a null result, ends up as FAILURE.
            return StageStatus.FAILURE;
        }

        /** Orders nodes by numeric id; ids that are not numbers sort last, then by the id text. */
        private static final Comparator<FlowNode> NODE_ORDER = Comparator.<FlowNode>comparingLong(
                        node -> parseId(node.getId()))
                .thenComparing(FlowNode::getId);

        /**
         * Returning Long.MAX_VALUE for non-numeric ids sends them after all numeric ones, where
         * NODE_ORDER's second key orders them by their text.
         */
        private static long parseId(String id) {
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
        }
    }
}
