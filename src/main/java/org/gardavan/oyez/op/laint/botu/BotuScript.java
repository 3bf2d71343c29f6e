/*
 * Runs a script over each row of a single input port and routes whatever the script emits to named
 * output ports. presetAttributes reads the configuration: each row of the output settings table
 * binds an existing output port to a data type and a column list, kept in columnSetMetadataMap,
 * and the script parameter is Base64-decoded. operatorInitialize then wraps each output port with
 * its column metadata for the listener and turns the same map into serialization schemas for the
 * operand factory. The engine is built on the first innerOperate call from the factory and
 * listener, so both must exist by then, and the script's results reach the ports through the
 * listener's onData callbacks.
 */
package org.gardavan.oyez.op.laint.botu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.botu.BotuListener;
import org.gardavan.botu.engine.BotuEngine;
import org.gardavan.botu.operand.factory.BotuProcessOperandFactory;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.serialization.SerializationSchema;
import org.gardavan.datax.util.json.JsonConvertor;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.laint.LaintOperatorListener;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.port.OyezOutputPortWrapper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "BotuScript", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = false), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = true), parameters = "<parameters></parameters>", compoxes = {})
public class BotuScript extends AbstractOyezOperator {
    // The only input port, assigned by checkPorts during construction and used by both isReady and
    // innerOperate.
    protected OyezInputPort inputPort;

    // Keyed by output port name and filled only by readOutputSettings; a port absent from the
    // settings table has no entry here.
    protected Map<String, ColumnSetMetadata> columnSetMetadataMap = new HashMap<String, ColumnSetMetadata>();

    protected BotuProcessOperandFactory botuProcessOperandFactory;

    protected BotuEngine botuEngine;

    protected InnerBotuListener botuListener;

    // Holds the Base64 text briefly, then the decoded script text that buildBotuEngine feeds to
    // the engine.
    protected String script;

    public BotuScript(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    protected void checkPorts() {
        // Exactly one input is required; zero or several ports fail here, at construction time.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has 1 input port!", alias));
        }

        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        readOutputSettings();
        readScript();
    }

    protected void readOutputSettings() {
        TableParameter tableParameter = (TableParameter) parameters.getParameter("outputSettings");
        Set<String> portSet = new HashSet<>();
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            String portName = rowParameter.getParameterValue("portName");
            if (portName.isEmpty()) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000002.msg", alias, new Object[]{"portName"}));
            }

            // A repeated name fails on its second row, e.g. two rows both named "out1" throw at
            // the second one.
            if (!portSet.add(portName)) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000102.msg", alias, new Object[]{portName}));
            }

            // Defaults to "/", the same type the declared output port uses.
            String flowDataType = rowParameter.getParameterValue("flowDataType", "/");

            // Expected to be a JSON array of objects carrying columnName and columnType; an empty
            // value gives a port with no columns.
            String v = rowParameter.getParameterValue("columnSetMetas", "");
            Object[] columns = new Object[0];
            if (!v.isEmpty()) {
                columns = (Object[]) JsonConvertor.fromJson(v);
            }
            buildOutputPort(portName, flowDataType, columns);
        }
    }

    protected void buildOutputPort(String portName, String flowDataType, Object[] columns) {
        // Settings can only configure ports that already exist on the node; an unknown name throws
        // instead of creating one.
        OutputPort outputPort = (OutputPort) (this.getOutputPortByName(portName));
        if (outputPort == null) {
            throw new OperationRuntimeException(String.format("There is no port named '%s'!", portName));
        }

        outputPort.setFlowDataType(flowDataType);
        columnSetMetadataMap.put(portName, createColumnSetMetadata(flowDataType, columns));
    }

    // Columns are added in JSON order, and that order fixes row positions in toRow and field
    // indexes in the serialization schemas.
    protected ColumnSetMetadata createColumnSetMetadata(String flowDataType, Object[] columns) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(flowDataType);
        for (Object column : columns) {
            Map<String, Object> map = (Map<String, Object>) column;
            ColumnMetadata columnMetadata = new GeneralColumnMetadata((String) map.get("columnName"));
            columnMetadata.setType(DataTypeUtils.createDataType((String) map.get("columnType")));
            columnSetMetadata.addColumn(columnMetadata);
        }
        return columnSetMetadata;
    }

    protected void readScript() {
        script = parameters.getParameterValue("script_escape");
        Base64.Decoder decoder = Base64.getDecoder();
        // Decodes to bytes and then to text with the platform default charset, the same charset
        // buildBotuEngine uses to turn the text back into bytes.
        script = new String(decoder.decode(script));
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
        buildBotuListener();
        buildProcessOperandFactory();
    }

    protected void buildProcessOperandFactory() {
        List<SerializationSchema> serializationSchemas = BotuScriptHelper.buildSchemas(columnSetMetadataMap);
        botuProcessOperandFactory = new BotuProcessOperandFactory(serializationSchemas,
                new LinkedList<>());
    }


    protected void buildBotuListener() {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<OyezOutputPortWrapper>();
        for (FlowPort port : outputPorts) {
            // A port not listed in the output settings gets a null metadata here.
            ColumnSetMetadata columnSetMetadata = columnSetMetadataMap.get(port.getName());
            OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper((OyezOutputPort) port, columnSetMetadata,
                    this.getEngineContext().getRowBatchSize());
            portWrappers.add(portWrapper);
        }

        botuListener = new InnerBotuListener(portWrappers);
    }

    protected void buildBotuEngine() {
        // Building only once lets the same parsed script be reused for every later batch.
        if (botuEngine != null) {
            return;
        }
        InputStream inputStream = new ByteArrayInputStream(script.getBytes());
        // Uses the operand factory and listener from operatorInitialize, so that method must have
        // run before the first operate call.
        botuEngine = new BotuEngine(inputStream, botuProcessOperandFactory);
        botuEngine.addBotuListener(botuListener);
    }

    protected void operatorDestroy() {
    }

    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        // One batch is read and processed per call.
        PlRowSet plRowSet = inputPort.read();
        buildBotuEngine();
        try {
            // Each row becomes a column-name-to-value map for the engine, and anything the script
            // emits arrives synchronously through the onData callbacks below.
            for (Object[] row : plRowSet.getRows()) {
                EntityMap entityMap = new EntityMapImpl(plRowSet.toMap(row));
                botuEngine.parse(entityMap);
            }
        } finally {
            // Runs in finally, so rows the listener has already written are still pushed with the
            // input's watermark when parsing throws.
            botuListener.flush(inputPort.getWaterMark());
        }
    }

    protected class InnerBotuListener extends LaintOperatorListener implements BotuListener {
        public InnerBotuListener(Set<OyezOutputPortWrapper> outputPorts) {
            super(outputPorts);
        }

        public void onData(EntityMap entityMap) {
            // The FIELD_SCHEMA entity names the target port, and the row is then built from that
            // port's columns and converted to their declared types.
            String portName = (String) entityMap.getEntity("FIELD_SCHEMA");
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);

            Object[] row = toRow(oyezOutputPortWrapper.getColumnSetMetadata(), entityMap);
            row = oyezOutputPortWrapper.getColumnSetMetadata().correctTypes(row);
            oyezOutputPortWrapper.write(row);
        }

        /**
         * Picks entities by column name in column order, e.g. columns [a, b] give {entity a,
         * entity b}; the array length always equals the column count.
         */
        protected Object[] toRow(ColumnSetMetadata columnSetMetadata, EntityMap entityMap) {
            Object[] row = new Object[columnSetMetadata.getColumnsCount()];
            int i = 0;
            for (ColumnMetadata column : columnSetMetadata.getColumns()) {
                Object obj = entityMap.getEntity(column.getName());
                row[i++] = obj;
            }
            return row;
        }

        @Override
        public void onData(Object[] objects) {
            // The first element is the port name and the rest is taken as the row in column order,
            // written without the type correction applied in the EntityMap form, e.g. {"out1", 5,
            // "x"} writes {5, "x"} to out1.
            String portName = (String) objects[0];
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);

            Object[] row = new Object[objects.length - 1];
            System.arraycopy(objects, 1, row, 0, row.length);
            oyezOutputPortWrapper.write(row);
        }

        public void onData(List<Object[]> objects) {
        }
    }
}
