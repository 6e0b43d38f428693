/*
 * Stand-in for the Jenkins host: a small sample for the tools to show. A job with two builds and
 * archived artifacts, a Pipeline job with a finished run and a run still going, a multibranch
 * project, and a view holding some of them.
 */
package standin;

import hudson.console.AnnotatedLargeText;
import hudson.model.Action;
import hudson.model.Result;
import hudson.model.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.actions.ErrorAction;
import org.jenkinsci.plugins.workflow.actions.LabelAction;
import org.jenkinsci.plugins.workflow.actions.LogAction;
import org.jenkinsci.plugins.workflow.actions.TagsAction;
import org.jenkinsci.plugins.workflow.actions.ThreadNameAction;
import org.jenkinsci.plugins.workflow.actions.TimingAction;
import org.jenkinsci.plugins.workflow.actions.WarningAction;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.BlockEndNode;
import org.jenkinsci.plugins.workflow.graph.BlockStartNode;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;

/**
 * Builds the sample by creating nodes in order, each registering itself with its execution, so
 * parent links and one shared id counter give each graph its shape and timing.
 */
public final class Sample {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final long START = System.currentTimeMillis() - 60_000;

    private Sample() {}

    public static void load(Jenkins jenkins) throws IOException {
        WorkflowJob app = jenkins.putItem(new WorkflowJob("app"));
        new WorkflowRun(app, null).setResult(Result.SUCCESS);
        WorkflowRun build = new WorkflowRun(app, null);
        build.setResult(Result.SUCCESS);
        Path archive = build.getArtifactsDir().toPath();
        Files.createDirectories(archive.resolve("dist"));
        Files.writeString(archive.resolve("report.txt"), "Build report\nAll tests passed ✓\n");
        Files.write(archive.resolve("dist/app.bin"), new byte[] {0, 1, 2, (byte) 0xff, 0x7f});

        WorkflowJob pipeline = jenkins.putItem(new WorkflowJob("pipeline"));
        FlowExecution finished = new FlowExecution();
        BlockStartNode checkout = stage(finished, new FlowNode(finished, id()), "Checkout");
        BlockStartNode test = stage(finished, end(finished, checkout, step(finished, checkout, "Cloning the repository\n")), "Test");
        BlockStartNode parallel = add(new BlockStartNode(finished, id(), test));
        BlockStartNode unit = add(new BlockStartNode(finished, id(), parallel), new LabelAction("Branch: unit"),
                new ThreadNameAction("unit"));
        BlockStartNode lint = add(new BlockStartNode(finished, id(), parallel), new LabelAction("Branch: lint"),
                new ThreadNameAction("lint"));
        FlowNode unitEnd = end(finished, unit, step(finished, unit, "Running unit tests\nAll 42 tests passed\n"));
        FlowNode lintEnd = end(finished, lint, step(finished, lint, "lint: 1 warning\n", new WarningAction(Result.UNSTABLE)));
        BlockStartNode deploy = stage(finished, end(finished, test, end(finished, parallel, unitEnd, lintEnd)), "Deploy");
        Exception failure = new Exception("script returned exit code 1");
        FlowNode deployEnd = add(end(finished, deploy, step(finished, deploy, "Deploying to staging\n",
                new ErrorAction(failure))), new ErrorAction(failure));
        BlockStartNode cleanup = add(stage(finished, deployEnd, "Cleanup"), new TagsAction("STAGE_STATUS", "SKIPPED_FOR_FAILURE"));
        // The cleanup stage closes straight after its start, with no step inside.
        end(finished, cleanup, cleanup);
        finished.setComplete(true);
        new WorkflowRun(pipeline, finished).setResult(Result.FAILURE);

        FlowExecution running = new FlowExecution();
        FlowNode compile = stage(running, new FlowNode(running, id()), "Build");
        step(running, compile, "Compiling\n");
        // This run gets no result and its execution is never marked complete.
        new WorkflowRun(pipeline, running);

        jenkins.putItem(new WorkflowMultiBranchProject("multibranch", "git"));
        jenkins.addView(new View("main", List.of(app, pipeline)));
    }

    private static String id() {
        return String.valueOf(IDS.incrementAndGet());
    }

    /** Adds the actions and a start time, a second after the node before. */
    private static <N extends FlowNode> N add(N node, Action... actions) {
        for (Action action : actions) {
            node.addAction(action);
        }
        // Ids come from one counter across both executions, so node 5 starts 5000 ms after the
        // base time START.
        node.addAction(new TimingAction(START + 1000L * Long.parseLong(node.getId())));
        return node;
    }

    private static BlockStartNode stage(FlowExecution execution, FlowNode parent, String name) {
        return add(new BlockStartNode(execution, id(), parent), new LabelAction(name));
    }

    private static FlowNode step(FlowExecution execution, FlowNode parent, String log, Action... actions) {
        FlowNode step = add(new FlowNode(execution, id(), parent), actions);
        step.addAction(new LogAction(new AnnotatedLargeText<>(log.getBytes(StandardCharsets.UTF_8))));
        return step;
    }

    private static BlockEndNode<BlockStartNode> end(FlowExecution execution, BlockStartNode start, FlowNode... parents) {
        return add(new BlockEndNode<>(execution, id(), start, parents));
    }
}
