/* Stand-in for the Jenkins API: a multibranch Pipeline project, whose branch indexing is queued like a build. */
package org.jenkinsci.plugins.workflow.multibranch;

import hudson.model.AbstractItem;
import hudson.model.Action;
import hudson.model.Queue;

import java.util.List;

import jenkins.model.Jenkins;

public class WorkflowMultiBranchProject extends AbstractItem implements Queue.Task {
    private final List<String> sources;
    private final Computation computation = new Computation();

    public WorkflowMultiBranchProject(String name, String... sources) {
        super(name);
        this.sources = List.of(sources);
    }

    public Computation getComputation() {
        return computation;
    }

    /** Whether a scan can run: items here are always enabled, so it needs a branch source. */
    public boolean isBuildable() {
        return !sources.isEmpty();
    }

    public Queue.Item scheduleBuild2(int quietPeriod, Action... actions) {
        return Jenkins.get().getQueue().schedule(this);
    }

    /** The branch indexing of the project. */
    public final class Computation {
        private volatile boolean building;

        public String getUrl() {
            return WorkflowMultiBranchProject.this.getUrl() + "indexing/";
        }

        public boolean isBuilding() {
            return building;
        }

        public void setBuilding(boolean building) {
            this.building = building;
        }
    }
}
