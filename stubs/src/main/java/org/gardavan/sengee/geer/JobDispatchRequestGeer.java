// Stand-in for the maker's JobDispatchRequestGeer: only the members this project calls.
package org.gardavan.sengee.geer;

import java.io.Serializable;
import java.util.Map;

/**
 * Request to dispatch a job for a stored process graph (and memento), from a running job/task,
 * with the variables the new job gets.
 */
public class JobDispatchRequestGeer implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String processGraphId;
    protected String processMementoId;
    protected String jobScheduleProfile;
    protected String relateJobId;
    protected String relatedTaskId;
    protected Map<String, String> variableContext;

    public String getProcessGraphId() {
        return processGraphId;
    }

    public void setProcessGraphId(String processGraphId) {
        this.processGraphId = processGraphId;
    }

    public String getProcessMementoId() {
        return processMementoId;
    }

    public void setProcessMementoId(String processMementoId) {
        this.processMementoId = processMementoId;
    }

    public String getJobScheduleProfile() {
        return jobScheduleProfile;
    }

    public void setJobScheduleProfile(String jobScheduleProfile) {
        this.jobScheduleProfile = jobScheduleProfile;
    }

    public String getRelateJobId() {
        return relateJobId;
    }

    public void setRelateJobId(String relateJobId) {
        this.relateJobId = relateJobId;
    }

    public String getRelatedTaskId() {
        return relatedTaskId;
    }

    public void setRelatedTaskId(String relatedTaskId) {
        this.relatedTaskId = relatedTaskId;
    }

    public Map<String, String> getVariableContext() {
        return variableContext;
    }

    public void setVariableContext(Map<String, String> variableContext) {
        this.variableContext = variableContext;
    }
}
