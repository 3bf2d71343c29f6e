package org.gardavan.oyez.op;

import java.util.Set;

import org.gardavan.sengee.op.Operator;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.op.OperatorTracker;

public interface OyezOperator extends Operator {
    OperatorTracker getOperatorTracker();

    OperatorSnapshot getOperatorSnapshot();

    void terminate();

    /**
     * OperatorExecutor.kill4Timeout() calls this when a thread exceeds its block timeout; kill()
     * calls terminate() instead.
     */
    void timeoutTerminate();

    boolean isFinished();

    boolean isOperating(Set<OyezOperator> operators);

    void setExceptionHandler(OperatorExceptionHandler exceptionHandler);
}
