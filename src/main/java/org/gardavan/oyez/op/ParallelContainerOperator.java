/*
 * Container that runs each child operator on its own OperatorExecutor thread. initializeChildren
 * starts one thread per queued child, and each thread parks on the shared runningSignal. The first
 * innerOperate call releases them all through start(); later calls check for blocked children
 * every 60 calls. Blocked children are killed and the container finishes as TIMEOUT. Any finish
 * other than FINISHED stops the children and waits for them before the tracker is filled, the
 * engine is told and a trigger row is written.
 */
package org.gardavan.oyez.op;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.trigger.OperationTriggerUtils;
import org.gardavan.sengee.op.Operator;
import org.gardavan.wangee.job.RunningState;

public abstract class ParallelContainerOperator extends
        AbstractOyezContainerOperator {
    protected List<OperatorExecutor> operatorExecutors = new LinkedList<OperatorExecutor>();
    protected boolean started = false;
    /**
     * Set on the first innerOperate call; finishOperate records now minus this as the duration.
     */
    protected long startedTime = 0;
    protected Object runningSignal = new Object();
    /**
     * Counts innerOperate calls since the last block check.
     */
    protected int invokeTimes = 0;

    public ParallelContainerOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * Ports of type INTERNAL are built as OyezInputPort even though they come through the output
     * port factory; every other type becomes an OyezOutputPort.
     */
    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        if (portMetadata.getType().equals(PortType.INTERNAL)) {
            return new OyezInputPort(portMetadata, this);
        }
        return new OyezOutputPort(portMetadata, this);
    }

    /**
     * Must run before start(): each child thread is started here and parks on runningSignal, and
     * start() only notifies executors already in this list.
     */
    protected void initializeChildren() {
        super.initializeChildren();
        for (OyezOperator operator : queuedOperators) {
            OperatorExecutor executor = new OperatorExecutor(operator,
                    getEngineContext(), runningSignal);
            executor.execute();
            operatorExecutors.add(executor);
        }
    }

    protected void innerOperate() {
        if (started) {
            // Counting from 1 after start, the first check happens on call 61 and then every 60
            // calls (121, 181, ...).
            if (invokeTimes == 60) {
                invokeTimes = 0;
                checkThreadBlock();
            }
        } else {
            start();
            startedTime = System.currentTimeMillis();
        }
        invokeTimes++;
    }

    /**
     * notifyAll wakes only threads already in wait(), so it waits (5 s at most) until every child
     * thread is there: a child that missed it would never run and end as blocked.
     */
    protected void start() {
        // The 5 s deadline is shared by all executors, not given to each. Threads still NEW,
        // RUNNABLE or BLOCKED are not yet in wait(). An interrupt ends the waiting early but the
        // notify still happens.
        if (!started && runningSignal != null) {
            long deadline = System.currentTimeMillis() + 5000;
            try {
                for (OperatorExecutor executor : operatorExecutors) {
                    Thread.State state = executor.getExecutionThread().getState();
                    while ((state == Thread.State.NEW || state == Thread.State.RUNNABLE
                            || state == Thread.State.BLOCKED) && System.currentTimeMillis() < deadline) {
                        Thread.sleep(5);
                        state = executor.getExecutionThread().getState();
                    }
                }
            } catch (InterruptedException e) {
            }
            synchronized (runningSignal) {
                runningSignal.notifyAll();
            }
            started = true;
        }
    }

    /**
     * Only flags the executors; each thread leaves its loop at its next isBreak check. Clearing
     * runningSignal keeps start() from running again.
     */
    protected void stop() {
        if (started) {
            for (OperatorExecutor operatorExecutor : operatorExecutors) {
                operatorExecutor.stop();
            }
            runningSignal = null;
            started = false;
        }
    }

    /**
     * Every blocked child is collected and killed before a single TIMEOUT finish, so the message
     * names all of them.
     */
    protected void checkThreadBlock() {
        boolean blockThread = false;
        List<Operator> blockedOperators = new LinkedList<Operator>();
        for (OperatorExecutor operateExecutor : operatorExecutors) {
            if (operateExecutor.isThreadBlock()) {
                blockedOperators.add(operateExecutor.getOperator());
                operateExecutor.kill4Timeout();
                blockThread = true;
            }
        }
        if (blockThread)
            finishOperate(RunningState.TIMEOUT,
                    makeBlockedMessage(blockedOperators));
    }

    /**
     * Example: aliases "load" and "sort" give "Blocked operators named:[load,sort]"; an empty list
     * gives "Blocked operators named:[]".
     */
    protected String makeBlockedMessage(List<Operator> blockedOperators) {
        StringBuffer sbuf = new StringBuffer();
        int i = 0;
        sbuf.append("Blocked operators named:[");
        for (Operator operator : blockedOperators) {
            if (i != 0) {
                sbuf.append(",");
            }
            sbuf.append(operator.getAlias());
            i++;
        }
        sbuf.append("]");
        return sbuf.toString();
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // FINISHED means the children ended themselves; any other state must stop the threads
        // first so the tracker is filled after they end.
        if (state != RunningState.FINISHED) {
            stop();
            waitingOperatorsStopped();
        }
        operatorTracker
                .setDuration(System.currentTimeMillis() - startedTime);
        stopWatch.stop();
        operatorTracker.setState(state);
        operatorTracker.setErrorMessage(errorMessage);
        finished = true;
        getEngineContext().onFinished(operatorTracker);
        // 触发ID通道
        triggerOut.write(OperationTriggerUtils.createTriggerRowSet(id,
                state, errorMessage));
    }

    // polls once per second, up to the stop waiting timeout
    protected void waitingOperatorsStopped() {
        boolean stopped = true;
        // The timeout counts seconds. With 0 the loop never runs, stopped stays true and no
        // warning is logged.
        for (int i = 0; i < getEngineContext().getStopWaitingTimeout(); i++) {
            stopped = true;
            for (OperatorExecutor operateExecutor : operatorExecutors) {
                if (!operateExecutor.isStopped()) {
                    stopped = false;
                }
            }
            if (stopped) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!stopped) {
            getEngineContext().log(getAlias(), Level.WARN,
                    "Not all the operators finished!", null);
        }
    }

}
