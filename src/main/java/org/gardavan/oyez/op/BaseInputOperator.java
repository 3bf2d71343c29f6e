/*
 * Source operator with no input port and exactly one output port, checked when it is built.
 * operate calls innerOperate only while the composite trigger is active, and records the first
 * working time once. After each call, under the terminated lock, it decides whether to finish. If
 * noMoreData is true, the result is FINISHED, TERMINATED when the engine is terminating, or
 * FAILURE when an error was kept. Otherwise it suspends the stop watch and waits to be called
 * again.
 */
package org.gardavan.oyez.op;

import java.util.Date;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.util.OperatorSnapshotUtils;
import org.gardavan.wangee.job.RunningState;

/**
 * 输入节点，主要完成数据输入工作，不接收上游信号，发送数据到后面节点
 */
public abstract class BaseInputOperator extends AbstractOyezOperator {

    /**
     * Set by checkPorts in the constructor, so subclass constructors can already use it.
     */
    protected OyezOutputPort outputPort;

    public BaseInputOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 0) {
            // Runs from the constructor, so a wrongly wired node fails when it is built, not when
            // it runs.
            throw new IllegalArgumentException(String.format("Operator '%s' should has no input port!", alias));
        }

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
        }

        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected boolean isReady() {
        // Never ready from port data; this operator's work starts only through operate and its
        // trigger.
        return false;
    }

    /**
     * 子类重载它来表明是否已没有更多数据需要输入
     */
    protected boolean noMoreData() {
        // The default of true makes a single innerOperate call finish the operator; a source that
        // produces data over several calls returns false until it is done.
        return true;
    }

    @Override
    public Object operate() {
        // Stays null unless a run fails and the error is not tolerated.
        String errorMessage = null;
        if (!finished) {
            // An inactive trigger that isTrigged() reports as fired ends the operator with
            // FAILURE. Whether it fired is read first: a trigger that fires between the two reads
            // is then seen as not yet fired, not as fired and inactive.
            boolean trigged = compositeTrigger.isTrigged();
            if (compositeTrigger.isActived(null)) {
                stopWatch.resume();
                if (!firstWorking) {
                    OperatorSnapshotUtils.setFirstWorking(operatorSnapshot, new Date());
                    firstWorking = true;
                }
                try {
                    innerOperate();
                } catch (RuntimeException ex) {
                    errorMessage = ExceptionUtils.stackTrace2String(ex);
                    // When exitOrNot is true the exception propagates, but the finally block runs
                    // first with errorMessage set, so the operator finishes as FAILURE if
                    // noMoreData is true.
                    if (exitOrNot(errorMessage)) {
                        throw ex;
                    } else {
                        getEngineContext().log(alias, Level.WARN,
                                String.format("Operator running exception! %s!", ex.getMessage()),
                                null);
                        // Clearing it makes a tolerated error count as a normal run.
                        errorMessage = null;
                    }
                } finally {
                    operating = false;
                    OperatorSnapshotUtils.setIdle(operatorSnapshot, true);

                    // Taking the lock and checking finished again means only one path can finish
                    // the operator.
                    synchronized (terminated) {
                        // 当前运行才有终结的权利
                        if (!finished) {
                            // 计算当前运行耗时
                            operatorTracker.setDuration(stopWatch.getTime());

                            // When more data will come, the stop watch is suspended so that idle
                            // time between calls is not counted.
                            if (noMoreData()) {
                                if (errorMessage == null) {
                                    // 任务被外部终止，那么本次运行就是被终止的
                                    if (!getEngineContext().isTermination()) {
                                        // 当前运行完成，结束以后要做的脏活累活都在这里
                                        finishOperate(RunningState.FINISHED, null);
                                    } else {
                                        finishOperate(RunningState.TERMINATED, null);
                                    }
                                } else {
                                    finishOperate(RunningState.FAILURE, errorMessage);
                                }
                            } else {
                                // 挂机
                                stopWatch.suspend();
                            }
                        }
                    }
                }
            } else {
                if (trigged) {
                    // 触发器已经失效
                    finishOnce(RunningState.FAILURE, "The pre-running condition is not activated");
                }
            }
        }
        // Always returns null.
        return null;
    }

    protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata) {
        // Names the set from the operator alias and port alias, for example "reader.out".
        String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
        return new GeneralPlRowSet(rowSetName, new GeneralColumnSetMetadata(columnSetMetadata));
    }
}
