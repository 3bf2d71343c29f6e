// Stand-in for the maker's TaskStateListener: only the members this project calls.
package org.gardavan.sengee.geer;

import org.gardavan.wangee.job.RunningState;

/**
 * Told each state change of a dispatched task.
 */
public interface TaskStateListener {
    void onStateChanged(String taskId, RunningState runningState, String errorMessage);
}
