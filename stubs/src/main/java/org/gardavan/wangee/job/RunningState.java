// Stand-in for the maker's RunningState: only the members this project calls.
package org.gardavan.wangee.job;

public enum RunningState {
    RUNNING, FINISHED, FAILURE, TERMINATED, TIMEOUT;

    /** Every state but RUNNING ends a task; null is no state yet. */
    public static boolean isFinishState(RunningState state) {
        return state != null && state != RUNNING;
    }

    public static boolean isAbnormalFinishState(RunningState state) {
        return state == FAILURE || state == TERMINATED || state == TIMEOUT;
    }
}
