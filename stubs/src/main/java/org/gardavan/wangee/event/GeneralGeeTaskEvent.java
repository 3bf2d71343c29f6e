// Stand-in for the maker's GeneralGeeTaskEvent: only the members this project calls.
package org.gardavan.wangee.event;

import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

public class GeneralGeeTaskEvent implements GeeTaskEvent {

    protected final GeeTask geeTask;
    protected final RunningState runningState;
    protected final String reporter;

    public GeneralGeeTaskEvent(GeeTask geeTask, RunningState runningState, String reporter) {
        this.geeTask = geeTask;
        this.runningState = runningState;
        this.reporter = reporter;
    }

    @Override
    public GeeTask getGeeTask() {
        return geeTask;
    }

    @Override
    public RunningState getRunningState() {
        return runningState;
    }

    @Override
    public String getReporter() {
        return reporter;
    }
}
