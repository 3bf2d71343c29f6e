// Stand-in for the maker's GeneralGeerResult: only the members this project calls.
package org.gardavan.sengee.geer;

import java.io.Serializable;
import java.util.Date;

import org.gardavan.wangee.job.RunningState;

public class GeneralGeerResult implements GeerResult, Serializable {
    private static final long serialVersionUID = 1L;

    protected String taskId;
    protected RunningState runningState;
    protected String errorMessage;
    protected Date endTime;
    protected byte[] log;

    public GeneralGeerResult(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public RunningState getRunningState() {
        return runningState;
    }

    public void setRunningState(RunningState runningState) {
        this.runningState = runningState;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public byte[] getLog() {
        return log;
    }

    public void setLog(byte[] log) {
        this.log = log;
    }
}
