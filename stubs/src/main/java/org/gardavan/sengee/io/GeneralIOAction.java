// Stand-in for the maker's GeneralIOAction: only the members this project calls.
package org.gardavan.sengee.io;

import java.io.Serializable;

public class GeneralIOAction implements IOAction, Serializable {
    private static final long serialVersionUID = 1L;

    protected IOType ioType;
    protected IOEntity ioEntity;
    protected String operatorId;
    protected String operatorName;
    protected String fromOperatorId;
    protected String processGraphId;
    protected String processJobId;
    protected String processTaskId;
    protected int count;
    protected long size;

    public GeneralIOAction(IOType ioType, IOEntity ioEntity) {
        this.ioType = ioType;
        this.ioEntity = ioEntity;
    }

    public IOType getIOType() {
        return ioType;
    }

    public IOEntity getIOEntity() {
        return ioEntity;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getFromOperatorId() {
        return fromOperatorId;
    }

    public void setFromOperatorId(String fromOperatorId) {
        this.fromOperatorId = fromOperatorId;
    }

    public String getProcessGraphId() {
        return processGraphId;
    }

    public void setProcessGraphId(String processGraphId) {
        this.processGraphId = processGraphId;
    }

    public String getProcessJobId() {
        return processJobId;
    }

    public void setProcessJobId(String processJobId) {
        this.processJobId = processJobId;
    }

    public String getProcessTaskId() {
        return processTaskId;
    }

    public void setProcessTaskId(String processTaskId) {
        this.processTaskId = processTaskId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
