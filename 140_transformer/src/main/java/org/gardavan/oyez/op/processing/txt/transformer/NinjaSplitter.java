/*
 * Splits the text in selected columns of each row with a NinjaTermBreaker and leaves the rest of
 * the row and the column metadata unchanged. Column names come from the "columnSet" table
 * parameter and are resolved to positions in preBindColumnSetMetadata. innerOperate uses those
 * positions to rewrite values in the row array it is given. The term breaker is built in
 * operatorInitialize, or through loadDict from localDictFile when a dictionary file is set, and
 * must exist before any row is processed.
 */
package org.gardavan.oyez.op.processing.txt.transformer;

import java.io.IOException;

import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractDictDependencyOperator;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.txtx.term.NinjaTermBreaker;

@OpDefiner(name = "MungedWordsSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters/>",
        compoxes = {})
public class NinjaSplitter extends AbstractDictDependencyOperator {
    protected NinjaTermBreaker termBreaker;
    protected String[] columns;
    protected int[] columnIndexes;

    public NinjaSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                         EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Output metadata is the input metadata, because values are replaced in place and no columns
    // are added.
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
    }

    @Override
    protected void operatorInitialize() {
        // without a dictionary file the term breaker uses its built-in dictionary
        if (dictFile.isEmpty()) {
            try {
                termBreaker = new NinjaTermBreaker();
            } catch (IOException e) {
                // The override declares no checked exceptions, so the IOException is rethrown
                // unchecked.
                throw new OperationRuntimeException(e);
            }
        } else {
            super.operatorInitialize();
        }
    }

    protected void loadDict() throws IOException {
        termBreaker = new NinjaTermBreaker(localDictFile);
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objects) {
        for (int inx : columnIndexes) {
            // A non-String value in a selected column throws ClassCastException here, and null
            // values stay null.
            String data = (String) objects[inx];
            if (data != null) {
                // The same array is changed and returned, so the caller's row object holds the
                // result.
                objects[inx] = termBreaker.termBreak(data);
            }
        }
        return objects;
    }

    protected void loadColumnSetFromParameters() {
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        columns = new String[columnSetParameter.getParameters().size()];
        // Sized to match columns, but it holds only zeros until preBindColumnSetMetadata assigns
        // the bound indexes.
        columnIndexes = new int[columns.length];
        int i = 0;
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            String colName = rowParameter.getParameterValue("columnName");
            columns[i++] = colName;
        }
    }

    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Needs columns to be filled by loadColumnSetFromParameters first.
        columnIndexes = ProcessOperatorHelper.bindIndexes(columnSetMetadata,
                columns, null);
    }
}
