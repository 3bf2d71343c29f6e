/*
 * Engine services handed to every operator: job and task identity, a property store keyed by scope
 * and name, termination control, reporting of results, errors, rates and IO, and runtime numbers.
 * OperatorExecutor reads the poll interval, thread block timeout and termination flag on each run;
 * ParallelContainerOperator reads the stop waiting timeout and reports finished operators.
 */
package org.gardavan.oyez.op;

import java.io.Closeable;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.Operator;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.service.RemoteServiceFinder;
import org.gardavan.wangee.job.RunningState;

public interface EngineContext extends FlowContext, PythonInteractionContext,
        RemoteServiceFinder {
    String getJobId();

    String getTaskId();

    String getProcessGraphId();

    String getOwner();

    String getResourceSpace();

    Object getEnvProperty(String name);

    Object getProperty(String scope, String name);

    Object getAndSetProperty(String scope, String name, Object value);

    void addProperty(String scope, String name, Object value);

    void setProperty(String scope, String name, Object value);

    Object removeProperty(String scope, String name);

    Map<String, Object> getProperties(String scope);

    void clearProperties(String scope);

    /**
     * Checked by OperatorExecutor before every operate() step, so once true, each executor loop
     * exits at its next check.
     */
    boolean isTermination();

    void terminate();

    void timeoutTerminate();

    /**
     * ParallelContainerOperator.finishOperate calls this once with its tracker after state,
     * duration and error message are set.
     */
    void onFinished(OperatorTracker operatorTracker);

    void reportIOAction(Operator operator, IOAction action);

    boolean reportErrorAndRun(String operatorId, String operatorAlias,
            String errorMessage, Throwable t);

    void reportResult(String alias, PlRowSet srcRowSet);

    void log(String name, Level level, Object message, Throwable t);

    /**
     * Milliseconds OperatorExecutor sleeps between two operate() calls.
     */
    int getPollInterval();

    /**
     * Used as a count of one-second polls in ParallelContainerOperator.waitingOperatorsStopped; 0
     * means no waiting.
     */
    int getStopWaitingTimeout();

    /**
     * Milliseconds one operate() call may run before OperatorExecutor.isThreadBlock reports it; 0
     * turns the check off.
     */
    int getThreadBlockTimeout();

    int getRowBatchSize();

    int getMaxResultSize();

    int getErrorIgnoreTimes();

    SaftyRunningMode getRunningMode();

    boolean isTrackingMode();

    void reportInputRate(String alias, double inputRate);

    void reportOutputRate(String alias, double outputRate);

    void reportBankSlip(String type, String clientId, String transId,
            BigDecimal money, String comments);

    void registCloseable(Closeable target);

    int getInputLimit();

    String getTempPath();

    String getScriptPath(String scriptType);

    String writeOutScript(String fileName, InputStream inputStream);

    void onSnapshot(OperatorSnapshot snapshot);

    RunningState getRunningState();

    String getErrorMessage();
}
