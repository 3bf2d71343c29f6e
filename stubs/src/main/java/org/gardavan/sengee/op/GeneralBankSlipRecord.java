// Stand-in for the maker's GeneralBankSlipRecord: only the members this project calls.
package org.gardavan.sengee.op;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One charge an operator reports: who consumed what amount of which account, and when.
 */
public class GeneralBankSlipRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Date time;
    protected String jobId;
    protected String taskId;
    protected String consumer;
    protected String accountId;
    protected String account;
    protected BigDecimal amount;
    protected String unit;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getConsumer() {
        return consumer;
    }

    public void setConsumer(String consumer) {
        this.consumer = consumer;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return String.format("%s/%s %s consumed %s %s on %s(%s) at %s", jobId, taskId, consumer,
                amount, unit, account, accountId, time);
    }
}
