// Stand-in for the maker's GeneralOperatorSnapshot: only the members this project calls.
package org.gardavan.sengee.op;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.sengee.state.FeatureState;

/**
 * Snapshot of one operator in one task; the feature list is safe to read while it is updated.
 */
public class GeneralOperatorSnapshot implements OperatorSnapshot, Serializable {
    private static final long serialVersionUID = 1L;

    protected String taskId;
    protected String operatorId;
    protected List<FeatureState> featureStates = new CopyOnWriteArrayList<FeatureState>();

    public GeneralOperatorSnapshot(String taskId, String operatorId) {
        this.taskId = taskId;
        this.operatorId = operatorId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public List<FeatureState> getFeatureStates() {
        return featureStates;
    }
}
