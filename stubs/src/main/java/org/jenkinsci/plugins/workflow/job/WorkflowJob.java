/* Stand-in for the Jenkins API: a Pipeline job. */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Job;

public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> {
    public WorkflowJob(String name) {
        super(name);
    }
}
