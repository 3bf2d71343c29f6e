// Stand-in for the maker's GeeTaskEvent: only the members this project calls.
package org.gardavan.wangee.event;

import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

public interface GeeTaskEvent {

    GeeTask getGeeTask();

    RunningState getRunningState();

    /** Who reported the event, e.g. "oyez". */
    String getReporter();
}
