/*
 * Splits the text in one configured column of each input row into structured blocks, and turns
 * each block into one row of string columns. presetAttributes must run first, because it fills
 * column, blockMark and columnInfos, which every other method reads. innerOperate() reads one row
 * set from the input port and passes each row to the three-argument innerOperate. That method
 * calls the text-level parser and writes a new row set to the output port with the input
 * watermark.
 */
package org.gardavan.oyez.op.processing.txt.parser;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;

@OpDefiner(name = "StructureBlockParser", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true)}, parameters = "")
public class StructureBlockParser extends BaseProcessOperator {
    // Each entry is a pair: index 0 is the output column name and index 1 is the field name (the
    // "columnPattern" parameter) looked up in each parsed block. The order of entries fixes the
    // output column order.
    protected String[][] columnInfos;
    protected String column;
    // -1 means not yet resolved. Once set, it is reused for every later row, so the input column
    // layout is assumed not to change.
    protected int columnInx = -1;
    protected String blockMark;

    public StructureBlockParser(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // The incoming metadata is ignored. The output holds only the configured columns, named from
    // columnInfos[i][0] and all typed as strings.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata rlt = new GeneralColumnSetMetadata("/");

        for (String[] columnInfo : this.columnInfos) {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(columnInfo[0]);
            columnMetadata.setType(DataTypeUtils.STRING_TYPE);
            rlt.addColumn(columnMetadata);
        }

        return rlt;
    }

    protected void innerOperate() {
        PlRowSet rowSet = (PlRowSet) this.inputPort.read();
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        this.preBindColumnSetMetadata(columnSetMetadata);

        for (Object[] row : rowSet.getRows()) {
            // Checked before each row, so a termination stops the loop without writing output for
            // the remaining rows.
            if (this.getEngineContext().isTermination()) {
                return;
            }

            try {
                this.innerOperate(columnSetMetadata, i++, row);
            } catch (Throwable e) {
                // When reportErrorAndRun returns false, the failure stops the whole operation;
                // otherwise the row is skipped and the loop goes on.
                if (!this.reportErrorAndRun(row, e)) {
                    throw new OperationInterruptionException(e);
                }
            }
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        // Resolve the source column index once, on the first row
        if (this.columnInx == -1) {
            this.columnInx = columnSetMetadata.getColumnIndex(this.column);
        }

        try {
            List<String> fieldNames = this.buildFields();
            // The cell is cast to String, so a non-string value raises ClassCastException, which
            // is wrapped below.
            List<Map<String, String>> structureBlocks = org.gardavan.txtx.text.StructureBlockParser.parse((String) objects[this.columnInx], this.blockMark, fieldNames);
            PlRowSet outSet = this.createRowSet(this.createOutputColumnSetMetadata(columnSetMetadata));
            this.getEngineContext().log(this.alias, Level.INFO, String.format("按块转换数据，共%d条", structureBlocks.size()), (Throwable) null);

            for (Map<String, String> structureBlock : structureBlocks) {
                Object[] result = new Object[fieldNames.size()];

                for (int j = 0; j < fieldNames.size(); ++j) {
                    // A field missing from a block yields null; for example, fields [a, b] and
                    // block {a=1} give the row [1, null].
                    result[j] = structureBlock.get(fieldNames.get(j));
                }

                outSet.addRow(result);
            }

            // One output row set is written per input row, so an input of three rows produces
            // three writes.
            this.outputPort.write(outSet, this.inputPort.getWaterMark());
            return objects;
        } catch (Exception e) {
            // Every exception is wrapped, so it reaches the error handling in innerOperate().
            throw new RuntimeException(e);
        }
    }

    // Values come out in columnInfos order, so position j in each result row lines up with output
    // column j.
    protected List<String> buildFields() {
        List<String> fieldNames = new LinkedList<>();

        for (String[] columns : this.columnInfos) {
            fieldNames.add(columns[1]);
        }

        return fieldNames;
    }

    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }

    protected void buildFeatureStates() {
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        this.column = groupParameter.getParameterValue("columnName");
        this.blockMark = groupParameter.getParameterValue("blockMark");
        TableParameter columnSetParameter = (TableParameter) groupParameter.getParameter("columnSet");
        // One slot per row of the table parameter, each holding a name and a pattern.
        this.columnInfos = new String[columnSetParameter.getParameters().size()][2];
        List<RowParameter> rowParameters = columnSetParameter.getParameters();

        for (int i = 0; i < this.columnInfos.length; ++i) {
            RowParameter rowParameter = rowParameters.get(i);
            this.columnInfos[i][0] = rowParameter.getParameterValue("columnName");
            this.columnInfos[i][1] = rowParameter.getParameterValue("columnPattern");
        }

    }
}
