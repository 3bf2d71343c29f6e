// Stand-in for the maker's GeerResult: only the members this project calls.
package org.gardavan.sengee.geer;

import java.util.Date;

import org.gardavan.wangee.job.RunningState;

/**
 * Final result of a task run: its state, first error message, end time and the run's log.
 */
public interface GeerResult {
    String getTaskId();

    RunningState getRunningState();

    String getErrorMessage();

    Date getEndTime();

    /**
     * The bytes of the task's log file.
     */
    byte[] getLog();
}
