package org.gardavan.oyez.op;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;

/**
 * 读取节点，可选一个输入端口（上游数据或上下文），必须有一个输出端口。
 * Without a connected input it reads once as a source; with one it runs per ready input.
 */
public abstract class BaseReaderOperator extends AbstractOyezOperator {

    protected OyezInputPort inputPort;
    protected OyezOutputPort outputPort;

    public BaseReaderOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() > 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has at most 1 input port!", alias));
        }
        if (inputPorts.size() == 1) {
            inputPort = (OyezInputPort) inputPorts.iterator().next();
        }
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected boolean isReady() {
        if (inputPort != null && inputPort.getFromConnections().size() > 0) {
            return inputPort.isReady();
        }
        // As a source it is ready until its first run has started.
        return !firstWorking;
    }

    protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata) {
        String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
        return new GeneralPlRowSet(rowSetName, new GeneralColumnSetMetadata(columnSetMetadata));
    }

    /**
     * Reports the rows read as one table input of the operator; readers that know their store
     * report its type and location instead.
     */
    protected void reportIOAction(ColumnSetMetadata columnSetMetadata, int rows) {
        reportIOAction(null, org.gardavan.sengee.io.IOType.INPUT, org.gardavan.sengee.io.MediaType.TABLE, null,
                alias, columnSetMetadata, rows, -1L);
    }
}
