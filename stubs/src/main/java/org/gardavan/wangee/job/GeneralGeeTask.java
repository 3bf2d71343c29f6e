// Stand-in for the maker's GeneralGeeTask: only the members this project calls.
package org.gardavan.wangee.job;

public class GeneralGeeTask implements GeeTask {

    protected String taskId;
    protected String jobId;
    protected String jobType;
    protected Object payload;

    public GeneralGeeTask(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return String.format("GeeTask[jobId=%s, taskId=%s, jobType=%s]", jobId, taskId, jobType);
    }
}
