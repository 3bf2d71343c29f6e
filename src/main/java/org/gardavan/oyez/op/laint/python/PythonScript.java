/*
 * Runs a user Python script through an embedded jep interpreter over each row batch read from the
 * operator's single input port. Configuration reads the output-port settings into per-port column
 * metadata, along with the script text and dependency paths. Initialization wraps every output
 * port with that metadata inside one listener. Each operate call builds the interpreter if none
 * exists, exposes the listener to Python as dataListener, and calls processRows once per batch or
 * processRow once per row. The interpreter is closed in finishOperate.
 */
package org.gardavan.oyez.op.laint.python;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.json.JsonConvertor;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.laint.LaintOperatorListener;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.port.OyezOutputPortWrapper;
import org.gardavan.oyez.util.JepUtils;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "PythonScript", type = "Processing", version = "1.0", computionFramework = "oyez", tags = {
        @TagPair(name = "envDeps", value = "python")},
        inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = false)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters></parameters>",
        compoxes = {})
public class PythonScript extends AbstractOyezOperator {

    // Set by checkPorts in the constructor; isReady and innerOperate both depend on it being
    // non-null.
    protected OyezInputPort inputPort;

    // Keyed by port name and filled by buildOutputPort; an output port with no settings row has no
    // entry, so its wrapper receives null metadata.
    protected Map<String, ColumnSetMetadata> columnSetMetadataMap = new HashMap<String, ColumnSetMetadata>();

    protected String script;

    // Set by readScript when the script contains the PROCESS_ROWS marker; it selects one Python
    // call per batch instead of one per row.
    protected boolean batchMode = false;

    protected List<String> dependencies;

    // Built lazily by buildInterpreter and reused for later batches; finishOperate sets it back to
    // null after closing it.
    protected Interpreter interp;

    protected LaintOperatorListener operatorListener;

    public PythonScript(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Runs at construction so that a wrong port count fails before any parameters are read.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has 1 input port!", alias));
        }
        // With exactly one port present, the iterator's first element is that port.
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        readOutputSettings();
        readScript();
        readDependencies();
    }

    protected void readDependencies() {
        // Each table row adds its "path" value, in table order.
        TableParameter tableParameter = (TableParameter) (Object) parameters.getParameter("dependencies");
        dependencies = new LinkedList<String>();
        for (RowParameter parameter : tableParameter.getParameters()) {
            String path = parameter.getParameterValue("path");
            dependencies.add(path);
        }
    }

    protected void readOutputSettings() {
        TableParameter tableParameter = (TableParameter) (Object) parameters.getParameter("outputSettings");
        Set<String> portSet = new HashSet<String>();
        // Each row configures one output port, and names must be non-empty and unique: for
        // example, two rows named "out1" fail on the second with the 00000102 message.
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            String portName = rowParameter.getParameterValue("portName");
            if (portName.isEmpty()) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000002.msg", alias, new Object[]{"portName"}));
            }

            if (!portSet.add(portName)) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000102.msg", alias, new Object[]{portName}));
            }

            // Absent values default to "/" and an empty string, so a row without column metadata
            // yields a column set with no columns.
            String flowDataType = rowParameter.getParameterValue("flowDataType", "/");
            String columnSetMetas = rowParameter.getParameterValue("columnSetMetas", "");
            Object[] columns = new Object[0];
            if (!columnSetMetas.isEmpty()) {
                // The JSON must decode to an array whose elements are maps, each giving one column
                // name and its type name.
                columns = (Object[]) JsonConvertor.fromJson(columnSetMetas);
            }
            buildOutputPort(portName, flowDataType, columns);
        }
    }

    protected void buildOutputPort(String portName, String flowDataType, Object[] columns) {
        // Settings can only describe ports that already exist on the operator; an unknown name
        // fails here instead of creating a port.
        OutputPort outputPort = (OutputPort) getOutputPortByName(portName);
        if (outputPort == null) {
            throw new OperationRuntimeException(String.format("There is no port named '%s'!", portName));
        }
        outputPort.setFlowDataType(flowDataType);
        columnSetMetadataMap.put(portName, createColumnSetMetadata(flowDataType, columns));
    }

    @SuppressWarnings("unchecked")
    protected ColumnSetMetadata createColumnSetMetadata(String flowDataType, Object[] columns) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(flowDataType);
        for (Object column : columns) {
            Map<String, Object> map = (Map<String, Object>) column;
            // Only one entry per map is used, the first one its iterator returns; any others are
            // ignored.
            Map.Entry<String, Object> entry = map.entrySet().iterator().next();
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(entry.getKey());
            columnMetadata.setType(DataTypeUtils.createDataType((String) entry.getValue()));
            columnSetMetadata.addColumn(columnMetadata);
        }
        return columnSetMetadata;
    }

    protected void readScript() {
        script = parameters.getParameterValue("script");
        // PROCESS_ROWS is tested first, so a script containing both markers runs in batch mode; a
        // script containing neither is rejected.
        if (script.indexOf(SengeeOperatorConstants.PROCESS_ROWS) != -1) {
            batchMode = true;
        } else if (script.indexOf(SengeeOperatorConstants.PROCESS_ROW) == -1) {
            throw new OperationRuntimeException("Invalid script format!");
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        buildLaintOperatorListener();
    }

    protected void buildLaintOperatorListener() {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<OyezOutputPortWrapper>();
        for (FlowPort port : outputPorts) {
            ColumnSetMetadata columnSetMetadata = columnSetMetadataMap.get(port.getName());
            OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper((OyezOutputPort) port, columnSetMetadata,
                    getEngineContext().getRowBatchSize());
            portWrappers.add(portWrapper);
        }
        operatorListener = new LaintOperatorListener(portWrappers);
    }

    protected void buildInterpreter() {
        // Makes later calls no-ops, so the script is executed only once per interpreter.
        if (interp != null) {
            return;
        }
        // An engine property overrides the library location; otherwise the default path is made
        // absolute before it is handed to jep.
        String lib = (String) getEngineContext().getEnvProperty("oyez.jep.lib");
        if (lib == null) {
            File file = new File(JepUtils.getDefaultJepLibPath());
            lib = file.getAbsolutePath();
        }
        JepUtils.setJepLibraryPath(lib);
        interp = new SharedInterpreter();
        // Running the script defines its functions; dataListener is bound afterwards and is
        // visible when innerOperate calls them.
        interp.exec(script);
        interp.set("dataListener", operatorListener);
    }

    @Override
    protected void operatorDestroy() {
    }

    // Closed when the operator finishes, on the operator thread that built it: jep closes an
    // interpreter only on the thread that created it.
    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        try {
            // The finally block closes the interpreter even when the superclass call throws.
            super.finishOperate(state, errorMessage);
        } finally {
            if (interp != null) {
                interp.close();
                // Clearing the field lets a later buildInterpreter create a fresh interpreter
                // instead of reusing the closed one.
                interp = null;
            }
        }
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        // The batch is read before the interpreter is built, so the interpreter is created on the
        // first batch.
        PlRowSet plRowSet = inputPort.read();
        buildInterpreter();
        try {
            List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
            if (batchMode) {
                // The whole batch is passed as one list, and an exception here propagates without
                // per-row error reporting.
                interp.set("rows", rows);
                interp.exec("processRows(rows, dataListener)");
            } else {
                for (Map<String, Object> row : rows) {
                    // Per-row failures go to reportErrorAndRun with the row's text; if it returns
                    // false the run is interrupted, otherwise processing continues with the next
                    // row.
                    try {
                        interp.set("row", row);
                        interp.exec("processRow(row, dataListener)");
                    } catch (Throwable t) {
                        if (!reportErrorAndRun(row.toString(), t)) {
                            throw new OperationInterruptionException(t);
                        }
                    }
                }
            }
        } finally {
            // Runs whether or not the script failed, passing the input's watermark so that rows
            // buffered in the port wrappers are emitted with it.
            operatorListener.flush(inputPort.getWaterMark());
        }
    }

}
