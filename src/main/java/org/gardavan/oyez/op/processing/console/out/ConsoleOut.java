/*
 * Prints selected columns of incoming row sets to the engine log. presetAttributes reads the
 * column names and an optional row limit, and checkPorts binds the single input port. innerOperate
 * then reads one row set, resolves the column names to positions once, logs a header, and logs
 * each row until the limit is reached or the engine terminates. Per-row errors go to
 * reportErrorAndRun, which decides whether to continue or abort.
 */
package org.gardavan.oyez.op.processing.console.out;

import java.util.List;

import org.apache.log4j.Level;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;

/**
 * Declares one required input port, dataIn, and no output ports.
 */
@OpDefiner(name = "ConsoleOut", type = "Output", version = "1.0", computionFramework = "oyez", inputPorts = { @Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class ConsoleOut extends BaseProcessOperator {
    // Column names in print order, taken from the columnSet table parameter.
    protected String[] columns;
    // Positions of the named columns, resolved on the first row set and reused after that.
    private int[] indexes;
    // Row limit from the count parameter; the default of -1, or any value of 0 or less, prints
    // every row.
    protected int count;
    // Rows printed so far; with count 3, rows one to three print, cursor reaches 3, and later rows
    // are skipped.
    protected int cursor;

    /**
     * 初始化
     * 
     * @param operatorMetadata
     * @param parent
     * @param engineContext
     */
    public ConsoleOut(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        cursor = 0;
    }

    /**
     * 创建输出DataBlock元数据
     * 
     * @param columnSetMetadata
     * @return
     */
    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
    }

    @Override
    protected void innerOperate() {
        // Relies on checkPorts having assigned inputPort.
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Indexes must be bound before the header is printed, because the header reads them.
        preBindColumnSetMetadata(columnSetMetadata);
        printColumnSetMetadata(columnSetMetadata);
        int index=0;
        for (Object[] row : rowSet.getRows()) {
            // Checked before every row, so termination stops output partway through a set without
            // raising an error.
            if(getEngineContext().isTermination()) {
                return;
            }

            try {
                print(row);
            } catch (Throwable t) {
                // A false result wraps the cause and aborts the operation; otherwise the loop
                // moves on to the next row.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] row) {
        // Yields no row; output is produced through print instead.
        return null;
    }

    /**
     * 打印列名
     * 
     * @param columnSetMetadata
     */
    protected void printColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        // Names are joined with " | ", so columns a and b log as "a | b".
        for (int i = 0; i < indexes.length; i++) {
            sbuf.append(columnSetMetadata.getColumn(indexes[i]).getName());
            if (i < indexes.length - 1) {
                sbuf.append(" | ");
            }
        }

        getEngineContext().log(alias, Level.INFO, sbuf.toString(), null);
        getEngineContext().log(alias, Level.INFO, "--------------------------------------------------", null);
    }

    /**
     * 控制台打印
     * 
     * @param objects
     */
    protected void print(Object[] objects) {
        // Once cursor reaches a positive limit, every further row is ignored.
        if (count>0 && cursor >= count) {
            return;
        }
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < indexes.length; i++) {
            sbuf.append(DataTypeUtils.toString(objects[indexes[i]], null));
            if (i < indexes.length - 1) {
                sbuf.append(" | ");
            }
        }

        // Incremented only after formatting succeeds, so a row that throws does not count toward
        // the limit.
        cursor++;
        getEngineContext().log(alias, Level.INFO, sbuf.toString(), null);
        getEngineContext().log(alias, Level.INFO, "--------------------------------------------------", null);
    }

    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Binding happens only once, so later row sets are read with the positions taken from the
        // first set's metadata.
        if (indexes == null) {
            indexes = new int[columns.length];
            int i = 0;
            for (String column : columns) {
                indexes[i++] = columnSetMetadata.getColumnIndex(column);
            }
        }
    }

    protected void checkPorts() {
        // Any number of input ports other than one is rejected.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    /**
     * 预置属性值
     */
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Each row of the columnSet table supplies one columnName.
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        List<RowParameter> rowParameters = columnSetParameter.getParameters();
        columns = new String[rowParameters.size()];
        int i = 0;
        for (RowParameter rowParameter : rowParameters) {
            columns[i++] = rowParameter.getParameterValue("columnName");
        }
        // A missing count falls back to -1, meaning no limit.
        count = groupParameter.getParameterValueAsInt("count", -1);
    }

    /**
     * 创建特性状态映射
     */
    @Override
    protected void buildFeatureStates() {
    }

    /**
     * Operator初始化
     */
    @Override
    protected void operatorInitialize() {
    }

    /**
     * Operator销毁
     */
    @Override
    protected void operatorDestroy() {
    }
}
