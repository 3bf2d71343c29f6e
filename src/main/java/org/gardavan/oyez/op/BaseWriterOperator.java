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
 * Writer node: one data input port and at most one output port. Each run turns the input rows into
 * bytes (toBytes) and hands them to writeOut, which writes a file or forwards them downstream.
 */
public abstract class BaseWriterOperator extends AbstractOyezOperator {

    protected OyezInputPort inputPort;
    protected OyezOutputPort outputPort;

    public BaseWriterOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
        if (outputPorts.size() > 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has at most 1 output port!", alias));
        }
        if (outputPorts.size() == 1) {
            outputPort = (OyezOutputPort) outputPorts.iterator().next();
        }
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    /**
     * Whether a run gathers all rows of one watermark before writing them as one chunk, so that a
     * file format that holds one document (a workbook) gets all rows at once.
     */
    protected boolean isReadAllMode() {
        return true;
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = isReadAllMode() ? readAll(inputPort) : inputPort.read();
        if (rowSet == null) {
            return;
        }
        // Counted before toBytes, which may add rows of its own (a header).
        int rowCount = rowSet.getRowsCount();
        writeOut(toBytes(rowSet), rowCount);
    }

    protected abstract byte[] toBytes(PlRowSet plRowSet);

    protected abstract void writeOut(byte[] data, int rowCount);

    protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata) {
        String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
        return new GeneralPlRowSet(rowSetName, new GeneralColumnSetMetadata(columnSetMetadata));
    }
}
