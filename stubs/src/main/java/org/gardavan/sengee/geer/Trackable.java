// Stand-in for the maker's Trackable: only the members this project calls.
package org.gardavan.sengee.geer;

import java.util.List;

import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.wangee.job.RunningState;

/**
 * A running task whose operators can be followed; an engine is published under this type.
 */
public interface Trackable {
    String getTaskId();

    RunningState getRunningState();

    List<OperatorTracker> getOperatorTrackers();

    OperatorTracker getOperatorTrackerById(String operatorId);
}
