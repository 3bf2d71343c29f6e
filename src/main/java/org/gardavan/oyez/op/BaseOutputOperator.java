/*
 * Sink operator with one data input port, plus optionally one resource port whose flow data type
 * starts with "/res", and no output ports. innerOperate reads one row set and looks up the id of
 * the operator that sent it. It then hands each row and its offset to the subclass. It stops early
 * when the engine terminates, and lets reportErrorAndRun decide whether a failing row aborts the
 * run.
 */
package org.gardavan.oyez.op;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezPortHelper;
import org.gardavan.sengee.exception.OperationInterruptionException;

/**
 * 输出节点，主要完成数据输出，或者控制工作，没有输出端口
 */
public abstract class BaseOutputOperator extends AbstractOyezOperator {

    protected OyezInputPort resPort;// 资源输入端口，用于接收资源
    protected OyezInputPort inputPort;// 数据输入端口

    public BaseOutputOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            // With two ports, exactly one must be a resource port; two resource ports or none fail
            // the count below.
            if (inputPorts.size() != 2) {
                throw new IllegalArgumentException(String.format(
                        "Operator '%s' should has only 1 or 2 input port! And one port should be res port!", alias));
            }
            int resPortCount = 0;
            for (FlowPort flowPort : inputPorts) {
                if (flowPort.getFlowDataType().startsWith("/res")) {
                    resPortCount++;
                    resPort = (OyezInputPort) flowPort;
                } else {
                    inputPort = (OyezInputPort) flowPort;
                }
            }
            if (resPortCount != 1) {
                throw new IllegalArgumentException(String.format(
                        "Operator '%s' should has only 1 or 2 input port! And one port should be res port!", alias));
            }
        } else {
            // A single port is taken as the data port whatever its type, and resPort is not set.
            inputPort = (OyezInputPort) inputPorts.iterator().next();
        }
        if (outputPorts.size() != 0) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has no output port!", alias));
        }
    }

    @Override
    protected boolean isReady() {
        // Readiness depends only on the data port; the resource port is not checked.
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        // Looked up once per set and passed with every row.
        String fromOpId = OyezPortHelper.getFromOperatorId(rowSet);
        int i = 0;
        for (Object[] row : rowSet.getRows()) {
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                // The offset grows for failed rows too, so it always matches the row's position in
                // the set.
                innerOperate(fromOpId, rowSet, i++, row);
            } catch (Throwable t) {
                // 报告行运行异常，如果不能继续运行，则需要终止运行
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    protected abstract void innerOperate(String fromOpId, PlRowSet rowSet, int rowOffset, Object[] row);
}
