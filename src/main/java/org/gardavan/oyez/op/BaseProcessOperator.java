/*
 * Base for operators with exactly one input and one output port, bound in the constructor.
 * innerOperate reads one row set and shows its columns to the subclass through
 * preBindColumnSetMetadata. It builds an output set from createOutputColumnSetMetadata and passes
 * each row to the per-row hook, adding non-null results. Finally it writes the set downstream with
 * the input port's watermark.
 */
package org.gardavan.oyez.op;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationInterruptionException;

/**
 * 处理节点，所有非输入、输出节点由它派生，
 * 这些节点必须有且只有一个输入端口和一个输出端口，逐行处理上游数据并写出到下游节点
 */
public abstract class BaseProcessOperator extends AbstractOyezOperator {

    protected OyezInputPort inputPort;
    protected OyezOutputPort outputPort;

    public BaseProcessOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        // Counts every input row, including dropped and failed ones, so the offset is the row's
        // position in the input.
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        preBindColumnSetMetadata(columnSetMetadata);
        PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        for (Object[] row : rowSet.getRows()) {
            if (getEngineContext().isTermination()) {
                // Returns without writing outSet, so rows processed in this call are not sent on.
                return;
            }
            try {
                Object[] out = innerOperate(columnSetMetadata, i++, row);
                // A null result drops the row; any non-null array, even an empty one, becomes an
                // output row.
                if (out == null) {
                    continue;
                }
                outSet.addRow(out);
            } catch (Throwable t) {
                // 报告行运行异常，如果不能继续运行，则需要终止运行
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Empty hook, called with the input columns before the output columns are created.
     */
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {

    }

    @Override
    protected void write(PlRowSet data) {
        // Sends a set downstream outside the row loop, stamped with the input port's current
        // watermark.
        outputPort.write(data, inputPort.getWaterMark());
    }

    protected abstract ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata);

    protected abstract Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row);

    protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata) {
        // Example name: alias "calc" and port alias "out" give "calc.out".
        String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
        return new GeneralPlRowSet(rowSetName, new GeneralColumnSetMetadata(columnSetMetadata));
    }

    /**
     * The columns that the operator reports as written out of the given input columns: all of them.
     */
    protected ColumnSetMetadata getWriteOutColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
    }
}
