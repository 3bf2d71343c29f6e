/*
 * Loop controller that passes row sets from its one input port to its one output port and counts
 * each row set's passes in a tag on that row set's column metadata. The constructor checks the
 * ports and builds the tag key, presetAttributes loads the pass limit, operate drains all ready
 * input, and innerOperate handles one row set. A row set that reaches the limit is dropped and
 * canBreak is set. A later operate call with no trigger or no ready input then finishes the
 * operator, once isOperating reports false.
 */
package org.gardavan.oyez.op.ctrl.loop;

import java.util.HashSet;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.InputPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "IteractiveController", type = "Control", version = "1.0", inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = false)}, outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "", compoxes = {}, computionFramework = "oyez")
public class IteractiveController extends AbstractOyezOperator {
    protected InputPort<PlRowSet> inputPort;

    protected OutputPort<PlRowSet> outputPort;

    // Pass limit read from the "iteration" parameter in presetAttributes; it stays 0 until then.
    protected int iteration;

    // Tag key built as "tctrl.iter." plus this operator's id, so each controller keeps its own
    // count on a row set.
    protected String ctrlTagName;

    // Set by innerOperate when a row set reaches the limit; operate finishes only once this is
    // true.
    protected boolean canBreak;

    public IteractiveController(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        this.iteration = 0;
        this.canBreak = false;
        this.breaker = true;
        checkPorts();
        ctrlTagName = String.format("%s.iter.%s", "tctrl", getId());
    }

    protected void checkPorts() {
        // 检查输入插针个数为1
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", alias));
        } else {
            this.inputPort = (InputPort) inputPorts.iterator().next();
        }
        // 检查输出插针个数为1
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        } else {
            outputPort = (OutputPort) outputPorts.iterator().next();
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        this.iteration = parameters.getParameterValueAsInt("iteration");
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    public Object operate() {
        String errorMessage = null;
        if (!finished) {
            if (!compositeTrigger.isTrigged() || !isReady()) {
                // isOperating gets a fresh empty set on each call, so no state carries over
                // between checks.
                if (canBreak && !isOperating(new HashSet<>())) {
                    finishOnce(RunningState.FINISHED, null);
                }
                return null;
            }
            stopWatch.resume();
            try {
                operating = true;
                // Reads every ready row set in one call, checking for engine termination before
                // each read.
                while (isReady()) {
                    if (getEngineContext().isTermination()) {
                        return null;
                    }
                    innerOperate();
                }
            } catch (RuntimeException ex) {
                errorMessage = ExceptionUtils.stackTrace2String(ex);
                throw ex;
            } finally {
                operating = false;
                // Finishing runs under the lock on terminated and re-checks finished, so the
                // operator finishes at most once; after a normal pass the stopwatch is only
                // suspended, so the next call resumes timing.
                synchronized (terminated) {
                    if (!finished) {
                        operatorTracker.setDuration(stopWatch.getTime());
                        if (errorMessage == null) {
                            if (!getEngineContext().isTermination()) {
                                stopWatch.suspend();
                            } else {
                                finishOperate(RunningState.TERMINATED, null);
                            }
                        } else {
                            finishOperate(RunningState.FAILURE,
                                    errorMessage);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata=rowSet.getColumnSetMetadata();
        // With iteration 3: the first pass finds no tag and stores 0, and passes two and three
        // store 1 and 2. On the fourth pass the count becomes 3, which is at least 3, so the row
        // set is not written. Each row set goes out three times. A limit of 0 or 1 still lets one
        // write through.
        Integer iterationCount = (Integer)columnSetMetadata.getTag(ctrlTagName);
        if (iterationCount == null) {
            columnSetMetadata.addTag(ctrlTagName, 0);
        }else {
            iterationCount++;
            if(iterationCount>=iteration) {
                canBreak=true;
                // The row set is dropped here and never reaches the output port.
                return;
            }
            columnSetMetadata.addTag(ctrlTagName, iterationCount);
        }
        outputPort.write(rowSet);
    }
}
