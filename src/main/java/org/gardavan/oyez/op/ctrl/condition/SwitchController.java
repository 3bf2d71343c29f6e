/*
 * Routes the rows of an incoming row set by comparing one column, named by the columnName
 * parameter, with the values in the columnSet table. Each row goes to the output port of every
 * matching value, or to defaultOut when no value matches. presetAttributes fills parallel value
 * and alias arrays. The first innerOperate call resolves the column index from that batch's
 * metadata and maps aliases to ports, and later batches reuse both. Each routed row is written as
 * its own single-row set, named after the operator alias and the port alias, with the input
 * watermark.
 */
package org.gardavan.oyez.op.ctrl.condition;

import java.util.Optional;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SwitchController",
        type = "Control",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true),
        outputPorts = @Port(name = "defaultOut", flowDataType = "/", option = true),
        parameters = "",
        compoxes = {})
public class SwitchController extends BaseProcessOperator {

    public SwitchController(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }


    // values[j], aliases[j] and oyezOutputPorts[j] describe the same columnSet table row.
    protected Object[] values;
    protected String[] aliases;
    protected boolean bind = false;
    protected String column;

    // Position of column within the row arrays, fixed from the first batch.
    protected int columnIndex;

    protected OyezOutputPort[] oyezOutputPorts;

    @Override
    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The switched column comes from the group parameter, while the cases come from the
        // columnSet table.
        column = groupParameter.getParameterValue("columnName");
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        int i = 0;
        values = new Object[columnSetParameter.getParameters().size()];
        aliases = new String[columnSetParameter.getParameters().size()];
        oyezOutputPorts = new OyezOutputPort[columnSetParameter.getParameters().size()];
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            String alias = rowParameter.getParameterValue("alias");
            aliases[i] = alias;
            // Values are kept exactly as the parameter returns them, with no conversion.
            Object value = rowParameter.getParameterValue("value");
            values[i] = value;
            i++;
        }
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
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        int size = rowSet.getRowsCount();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();

        if (!bind) {
            // Later batches are read with this index, so they need the same column order as the
            // first batch.
            columnIndex = columnSetMetadata.getColumnIndex(column);
            bindOutputPort();
            bind = true;
        }
        for (int i = 0; i < rowSet.getRows().size(); i++) {
            // Unlike IfElseController, there is no first-wins guard: a row whose cell equals
            // several configured values is written to each of those ports. For example, values
            // ["a", "b", "a"] and a cell "a" write the row to ports 0 and 2.
            boolean match = false;
            Object[] objects = rowSet.getRow(i);
            for (int j = 0; j < values.length; j++) {
                // A match depends only on the configured value's equals accepting the cell object;
                // no type conversion is done here.
                if (values[j].equals(objects[columnIndex])) {
                    match = true;
                    // Output set names take the form operatorAlias.portAlias.
                    String rowSetName = String.format("%s.%s", this.alias, oyezOutputPorts[j].getAlias());
                    PlRowSet outSet = new GeneralPlRowSet(rowSetName, columnSetMetadata);
                    outSet.addRow(objects);

                    // A full incoming batch, equal to the engine's row batch size, is forwarded
                    // through writeWithRowBatch; a smaller batch goes through write.
                    if (size == getEngineContext().getRowBatchSize()) {
                        oyezOutputPorts[j].writeWithRowBatch(outSet,
                                inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
                    } else {
                        oyezOutputPorts[j].write(outSet,
                                inputPort.getWaterMark());
                    }
                }
            }

            // Rows that equal no configured value go to defaultOut.
            if (!match) {
                String rowSetName = String.format("%s.%s", this.alias, outputPort.getAlias());
                PlRowSet outSet = new GeneralPlRowSet(rowSetName, columnSetMetadata);
                outSet.addRow(objects);
                if (size == getEngineContext().getRowBatchSize()) {
                    outputPort.writeWithRowBatch(outSet,
                            inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
                } else {
                    outputPort.write(outSet,
                            inputPort.getWaterMark());
                }
            }
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return null;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        throw new UnsupportedOperationException();
    }

    protected void bindOutputPort() {
        int i = 0;
        for (String alias : aliases) {
            Optional<FlowPort> flowPortOptional = outputPorts.stream().filter(v -> v.getAlias().equals(alias)).findFirst();
            // An alias with no matching output port leaves a null slot.
            oyezOutputPorts[i] = flowPortOptional.isPresent() ? (OyezOutputPort) flowPortOptional.get() : null;
            i++;
        }
        outputPort = (OyezOutputPort) getOutputPortByName("defaultOut");
    }
}
