// Stand-in for the maker's GeneralOperatorTracker: only the members this project calls.
package org.gardavan.sengee.op;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.gardavan.sengee.state.FeatureState;
import org.gardavan.wangee.job.RunningState;

/**
 * Tracker of one operator. The state starts as RUNNING. The collections are safe to read while
 * the operator thread adds to them.
 */
public class GeneralOperatorTracker implements OperatorTracker, Serializable {
    private static final long serialVersionUID = 1L;

    protected String taskId;
    protected String operatorId;
    protected String parentId;
    protected String operatorAlias;
    protected volatile RunningState state = RunningState.RUNNING;
    protected volatile long duration;
    protected volatile String errorMessage;
    protected List<PortTracker> portTrackers = new CopyOnWriteArrayList<PortTracker>();
    protected Set<FeatureState> featureStates = new CopyOnWriteArraySet<FeatureState>();

    public GeneralOperatorTracker(String taskId, String operatorId, String parentId) {
        this.taskId = taskId;
        this.operatorId = operatorId;
        this.parentId = parentId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getOperatorAlias() {
        return operatorAlias;
    }

    public void setOperatorAlias(String operatorAlias) {
        this.operatorAlias = operatorAlias;
    }

    public RunningState getState() {
        return state;
    }

    public void setState(RunningState state) {
        this.state = state;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<PortTracker> getPortTrackers() {
        return portTrackers;
    }

    public Set<FeatureState> getFeatureStates() {
        return featureStates;
    }

    @Override
    public String toString() {
        return String.format("%s(%s) state=%s duration=%dms", operatorId, operatorAlias, state,
                duration);
    }
}
