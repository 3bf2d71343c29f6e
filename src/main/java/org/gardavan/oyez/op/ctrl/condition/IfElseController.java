/*
 * Routes each row of an incoming row set to the output port of the first configured filter it
 * satisfies, or to elseOut when no filter accepts it. presetAttributes turns the columnSet table
 * into parallel arrays of filters, aliases and output-port slots, indexed by table row. On the
 * first innerOperate call the filters are bound to that batch's column names and the aliases are
 * resolved to output ports. Later batches reuse these bindings. Rows are emitted one at a time,
 * each in its own single-row set that carries the input watermark.
 */
package org.gardavan.oyez.op.ctrl.condition;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.engine.MoqlEngine;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

/**
 * 案例：按照条件过滤
 *
 */
@OpDefiner(name = "IfElseController",
        type = "Control",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true),
        outputPorts = @Port(name = "elseOut", flowDataType = "/", option = true),
        parameters = "",
        compoxes = {})
public class IfElseController extends BaseProcessOperator {

    public IfElseController(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Parallel arrays sized from the columnSet table: index j pairs filter j with alias j and,
    // after bindOutputPort, with the port found for that alias.
    protected Filter[] filters;
    protected String[] aliases;
    // Set after the first batch, so filter binding and port lookup run only once.
    protected boolean bind = false;

    protected OyezOutputPort[] oyezOutputPorts;

    @Override
    protected void checkPorts() {
        // Exactly one input is required; it becomes inputPort, the only source that innerOperate
        // reads.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        // i advances only after a filter compiles, so filters, aliases and port slots stay aligned
        // by table row. A filter that fails to compile aborts setup with a message naming the
        // operator alias and the filter text.
        int i = 0;
        filters = new Filter[columnSetParameter.getParameters().size()];
        aliases = new String[columnSetParameter.getParameters().size()];
        oyezOutputPorts = new OyezOutputPort[columnSetParameter.getParameters().size()];
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            String alias = rowParameter.getParameterValue("alias");
            aliases[i] = alias;
            String filter = rowParameter.getParameterValue("filter");
            try {
                filters[i] = MoqlEngine.createFilter(filter);
                i++;
            } catch (MoqlException e) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000003.msg", this.alias, filter));
            }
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
        // Metadata for the output sets is built from this batch's column metadata and shared by
        // every single-row set written for it.
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(rowSet.getColumnSetMetadata());


        if (!bind) {
            bindFilter(columnSetMetadata);
            bindOutputPort();
            bind = true;
        }
        for (int i = 0; i < rowSet.getRows().size(); i++) {
            // match acts as a first-wins guard: once a filter accepts the row, later filters are
            // not evaluated. For example, with two filters that a row both satisfies, the row is
            // written only to the port of filter 0, and nothing reaches elseOut.
            boolean match = false;
            Map<String, Object> rowAsMap = rowSet.getRowAsMap(i);
            EntityMap entityMap = new EntityMapImpl(rowAsMap);
            Object[] objects = rowSet.getRow(i);
            for (int j = 0; j < filters.length; j++) {
                Filter filter = filters[j];
                if (!match && filter.isMatch(entityMap)) {
                    match = true;
                    PlRowSet plRowSet = new GeneralPlRowSet(oyezOutputPorts[j].getName(), columnSetMetadata);
                    plRowSet.addRow(objects);
                    // When the incoming batch holds exactly the engine's row batch size, the row
                    // is written through writeWithRowBatch with that size; a shorter batch uses
                    // the plain write.
                    if (size == getEngineContext().getRowBatchSize()) {
                        oyezOutputPorts[j].writeWithRowBatch(plRowSet,
                                inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
                    } else {
                        oyezOutputPorts[j].write(plRowSet,
                                inputPort.getWaterMark());
                    }
                }
            }

            // Rows that no filter accepted go to elseOut, with the same choice between batch and
            // plain write.
            if (!match) {
                PlRowSet plRowSet = new GeneralPlRowSet(outputPort.getName(), columnSetMetadata);
                plRowSet.addRow(objects);
                if (size == getEngineContext().getRowBatchSize()) {
                    outputPort.writeWithRowBatch(plRowSet,
                            inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
                } else {
                    outputPort.write(plRowSet,
                            inputPort.getWaterMark());
                }
            }
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return null;
    }

    // Per-row processing is not used, because this operator works on whole row sets in
    // innerOperate() above.
    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        throw new UnsupportedOperationException();
    }

    protected void bindFilter(ColumnSetMetadata columnSetMetadata) {
        // Filters are bound to the column names in the order of the column metadata.
        String[] names = new String[columnSetMetadata.getColumns().size()];
        names = columnSetMetadata.getColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList()).toArray(names);
        for (int i = 0; i < filters.length; i++) {
            filters[i].bind(names);
        }
    }

    protected void bindOutputPort() {
        int i = 0;
        for (String alias : aliases) {
            // Each alias takes the first output port with that alias; an alias with no such port
            // leaves a null slot.
            Optional<FlowPort> flowPortOptional = outputPorts.stream().filter(v -> v.getAlias().equals(alias)).findFirst();
            oyezOutputPorts[i] = flowPortOptional.isPresent() ? (OyezOutputPort) flowPortOptional.get() : null;
            i++;
        }
        // The fallback port is looked up by its declared name elseOut, not by alias.
        outputPort = (OyezOutputPort) getOutputPortByName("elseOut");
    }
}
