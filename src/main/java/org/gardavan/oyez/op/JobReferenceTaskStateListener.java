/*
 * Logs every state change of a dispatched job's task under the owning operator's alias. When the
 * state is a finish state, it hands that state and the error message to the operator's
 * referenceJobFinished.
 */
package org.gardavan.oyez.op;

import org.apache.log4j.Level;
import org.gardavan.sengee.geer.TaskStateListener;
import org.gardavan.wangee.job.RunningState;

public class JobReferenceTaskStateListener implements TaskStateListener {
    protected JobReferenceOperator jobReferenceOperator;

    public JobReferenceTaskStateListener() {

    }

    public JobReferenceTaskStateListener(
            JobReferenceOperator jobReferenceOperator) {
        this.jobReferenceOperator = jobReferenceOperator;
    }

    @Override
    public void onStateChanged(String taskId, RunningState runningState,
            String errorMessage) {
        jobReferenceOperator.getEngineContext().log(
                jobReferenceOperator.getAlias(),
                Level.INFO,
                String.format("Task id '%s' state changed: %s", taskId,
                        runningState), null);
        // Intermediate states are only logged; the operator stays waiting until a finish state
        // arrives.
        if (RunningState.isFinishState(runningState)) {
            jobReferenceOperator.referenceJobFinished(runningState,
                    errorMessage);
        }
    }
}
