/* Stand-in for the Jenkins API: a Pipeline build and its flow execution, null when it has none. */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Run;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.flow.FlowExecutionOwner;

public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> implements FlowExecutionOwner.Executable {
    private final FlowExecution execution;

    public WorkflowRun(WorkflowJob job, FlowExecution execution) {
        super(job);
        this.execution = execution;
    }

    @Override
    public FlowExecutionOwner asFlowExecutionOwner() {
        return new FlowExecutionOwner() {
            @Override
            public FlowExecution getOrNull() {
                return execution;
            }
        };
    }
}
