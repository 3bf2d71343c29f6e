/*
 * Runs a user-supplied JavaScript through the JSR 223 "nashorn" engine on each row set read from
 * the single input port. Setup reads the output port schemas, the script text and the dependency
 * file paths. Initialization then wraps every output port with its column metadata in a listener
 * that is handed to the script. The engine is built on the first innerOperate call and reused
 * afterwards. Each row set is passed to the script either whole or row by row, and the listener is
 * flushed with the input watermark afterwards, even when the script fails.
 */
package org.gardavan.oyez.op.laint.javascript;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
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
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

//JSR223(nashorn)
@OpDefiner(name = "Javascript", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "<parameters></parameters>", compoxes = {

		})
public class Javascript extends AbstractOyezOperator {
	protected OyezInputPort inputPort;
	// Keyed by output port name and filled by buildOutputPort; an output port absent from
	// outputSettings gets null metadata in its wrapper.
	protected Map<String, ColumnSetMetadata> columnSetMetadataMap = new HashMap<String, ColumnSetMetadata>();
	protected String script;
	// Set by readScript when the script text mentions the batch function name.
	protected boolean batchMode = false;
	protected List<String> dependencies;
	// Stays null until buildScriptEngine first runs.
	protected Invocable invocable;
	protected LaintOperatorListener operatorListener;

	public Javascript(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Runs in the constructor so that a node without exactly one input fails at creation.
		checkPorts();
	}

	protected void checkPorts() {
		if (inputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format("Operator '%s' should has 1 input port!", alias));
		}
		inputPort = (OyezInputPort) inputPorts.iterator().next();
	}

	protected void presetAttributes(GroupParameter groupParameter) {
		// Order matters here: the script's validity check and the dependency list are read after
		// the port schemas.
		readOutputSettings();
		readScript();
		readDependencies();
	}

	protected void readOutputSettings() {
		TableParameter tableParameter = parameters.getParameter("outputSettings");
		Set<String> portSet = new HashSet<String>();
		for (RowParameter rowParameter : tableParameter.getParameters()) {
			String portName = rowParameter.getParameterValue("portName");
			// A row with an empty port name stops the operator.
			if (portName.isEmpty()) {
				throw new OperationRuntimeException(
						OperatorsI18nMessageResource.format("00000002.msg", alias, new Object[] { "portName" }));
			}

			// HashSet.add returns false for a repeat, so a second row named "out" throws.
			if (!portSet.add(portName)) {
				throw new OperationRuntimeException(
						OperatorsI18nMessageResource.format("00000102.msg", alias, new Object[] { portName }));
			}

			String flowDataType = rowParameter.getParameterValue("flowDataType", "/");
			// An empty columnSetMetas value yields a port schema with no columns.
			String v = rowParameter.getParameterValue("columnSetMetas", "");
			Object[] columns = new Object[0];
			if (!v.isEmpty()) {
				columns = JsonConvertor.fromJson(v);
			}

			buildOutputPort(portName, flowDataType, columns);
		}
	}

	protected void buildOutputPort(String portName, String flowDataType, Object[] columns) {
		// The port must already exist on the node; this setting only changes its data type and
		// schema.
		OutputPort outputPort = (OutputPort) getOutputPortByName(portName);
		if (outputPort == null) {
			throw new OperationRuntimeException(String.format("There is no port named '%s'!", portName));
		}

		outputPort.setFlowDataType(flowDataType);
		columnSetMetadataMap.put(portName, createColumnSetMetadata(flowDataType, columns));
	}

	protected ColumnSetMetadata createColumnSetMetadata(String flowDataType, Object[] columns) {
		GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(flowDataType);
		for (Object column : columns) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) column;
			// Each JSON element is cast to a map with "columnName" and "columnType" keys, without
			// checking.
			ColumnMetadata columnMetadata = new GeneralColumnMetadata((String) map.get("columnName"));
			columnMetadata.setType(DataTypeUtils.createDataType((String) map.get("columnType")));
			columnSetMetadata.addColumn(columnMetadata);
		}

		return columnSetMetadata;
	}

	protected void readScript() {
		script = parameters.getDecodeValue("script", "");
		// This is a plain substring search with the batch name tested first, so a script
		// mentioning both names runs in batch mode, and one mentioning neither is rejected.
		if (script.indexOf(SengeeOperatorConstants.PROCESS_ROWS) != -1) {
			batchMode = true;
		} else if (script.indexOf(SengeeOperatorConstants.PROCESS_ROW) == -1) {
			throw new OperationRuntimeException("Invalid script format!");
		}
	}

	protected void readDependencies() {
		TableParameter tableParameter = parameters.getParameter("dependencies");
		dependencies = new LinkedList<String>();
		// Paths keep table order because they are evaluated in that sequence.
		for (RowParameter parameter : tableParameter.getParameters()) {
			String path = parameter.getParameterValue("path");
			dependencies.add(path);
		}
	}

	protected void buildFeatureStates() {

	}

	protected void operatorInitialize() {
		buildLaintOperatorListener();
	}

	protected void buildLaintOperatorListener() {
		Set<OyezOutputPortWrapper> portWrappers = new HashSet<OyezOutputPortWrapper>();
		// Every output port gets a wrapper, sized by the engine context's row batch size.
		for (FlowPort port : outputPorts) {
			ColumnSetMetadata columnSetMetadata = columnSetMetadataMap.get(port.getName());
			OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper((OyezOutputPort) port, columnSetMetadata,
					getEngineContext().getRowBatchSize());
			portWrappers.add(portWrapper);
		}

		operatorListener = new LaintOperatorListener(portWrappers);
	}

	protected void buildScriptEngine() {
		// Guard so that dependencies and the script are evaluated only once per operator.
		if (invocable != null) {
			return;
		}
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine scriptEngine = manager.getEngineByName("nashorn");
		try {
			for (String dependency : dependencies) {
				// try-with-resources closes each dependency file even when evaluation fails.
				try (Reader reader = new FileReader(dependency)) {
					scriptEngine.eval(reader);
				}
			}
			// Evaluated last so the script can use functions defined by its dependencies.
			scriptEngine.eval(script);
		} catch (ScriptException | IOException e) {
			throw new BracketRuntimeException(e);
		}
		invocable = (Invocable) scriptEngine;
	}

	protected void operatorDestroy() {

	}

	@Override
	protected boolean isReady() {
		return inputPort.isReady();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void innerOperate() {
		PlRowSet plRowSet = inputPort.read();
		// Built after the first read, so a script or dependency error surfaces at the first row
		// set.
		buildScriptEngine();
		try {
			List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
			if (batchMode) {
				try {
					// In batch mode any failure aborts the operation, with no per-row reporting.
					invocable.invokeFunction(SengeeOperatorConstants.PROCESS_ROWS, rows, operatorListener);
				} catch (Throwable t) {
					throw new OperationInterruptionException(t);
				}
			} else {
				for (Map<String, Object> row : rows) {
					try {
						invocable.invokeFunction(SengeeOperatorConstants.PROCESS_ROW, row, operatorListener);
					} catch (Throwable t) {
						// Per-row errors are reported with the row's text; processing continues
						// only if reportErrorAndRun returns true.
						if (!reportErrorAndRun(row.toString(), t)) {
							throw new OperationInterruptionException(t);
						}
					}
				}
			}
		} finally {
			// Flushing in finally pushes out whatever the script produced before an error, tagged
			// with the input watermark.
			operatorListener.flush(inputPort.getWaterMark());
		}
	}
}
