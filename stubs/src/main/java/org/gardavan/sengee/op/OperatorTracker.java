// Stand-in for the maker's OperatorTracker: only the members this project calls.
package org.gardavan.sengee.op;

import java.util.List;
import java.util.Set;

import org.gardavan.sengee.state.FeatureState;
import org.gardavan.wangee.job.RunningState;

/**
 * Progress of one operator in one task: its state, time spent operating, error, port counters and
 * feature states.
 */
public interface OperatorTracker {
    String getTaskId();

    String getOperatorId();

    String getParentId();

    String getOperatorAlias();

    RunningState getState();

    /**
     * Milliseconds spent operating.
     */
    long getDuration();

    String getErrorMessage();

    /**
     * The live list; callers add port trackers to it.
     */
    List<PortTracker> getPortTrackers();

    /**
     * The live set; callers add feature states to it.
     */
    Set<FeatureState> getFeatureStates();
}
