/* Stand-in for the Jenkins API: what owns a flow execution, such as a Pipeline build. */
package org.jenkinsci.plugins.workflow.flow;

public abstract class FlowExecutionOwner {
    /** The execution, or null when it is not loaded. */
    public abstract FlowExecution getOrNull();

    /** A build that owns a flow execution. */
    public interface Executable {
        FlowExecutionOwner asFlowExecutionOwner();
    }
}
