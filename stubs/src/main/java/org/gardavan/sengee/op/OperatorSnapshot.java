// Stand-in for the maker's OperatorSnapshot: only the members this project calls.
package org.gardavan.sengee.op;

import java.util.List;

import org.gardavan.sengee.state.FeatureState;

/**
 * Point-in-time features of one operator (first working time, idle, ...).
 */
public interface OperatorSnapshot {
    String getTaskId();

    String getOperatorId();

    /**
     * The live list; callers add and update feature states in it.
     */
    List<FeatureState> getFeatureStates();
}
