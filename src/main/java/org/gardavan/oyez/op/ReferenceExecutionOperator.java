/*
 * Runs another process graph once for each input row. The row's values override configured
 * variable defaults, and a ReferenceExecutionService returns the graph for those variables. A
 * nested OyezEngine is built from that graph, started, and polled until it stops. Before each
 * start, the nested graph's outputs are rewired by name to this operator's downstream ports. The
 * nested engine shares this engine's logger, temp dir and jar gate, and its listener closes the
 * per-row FlowNodeBuilder and reports each distinct IO action once.
 */
package org.gardavan.oyez.op;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.oyez.engine.DefaultProcessEngineListener;
import org.gardavan.oyez.engine.NativeEngineContext;
import org.gardavan.oyez.engine.OyezEngine;
import org.gardavan.oyez.exception.OyezException;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.util.FlowNodeBuilderUtils;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.geer.ProcessGraphPayload;
import org.gardavan.sengee.io.GeneralIOAction;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.service.ProcessGraph;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.sengee.service.ReferenceExecutionService;
import org.gardavan.sengee.service.RemoteServiceFinder;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeneralGeeTask;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "ReferenceExecution", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {}, parameters = "", compoxes = {})
public class ReferenceExecutionOperator extends BaseProcessOperator {
	protected String referencedProcessId;
	protected String referencedMementoId;
	protected String jobScheduleProfile;
	protected Map<String, String> variables = new HashMap<String, String>();

	private ReferenceExecutionService referenceExecutionService;
	protected Map<String, OyezOutputPort> outputPortMap = new HashMap<String, OyezOutputPort>();
	protected NativeEngineContext nativeEngineContext;
	protected OyezEngine oyezEngine;
	protected Set<String> reportedIoActions = new HashSet<String>();

	public ReferenceExecutionOperator(FlowNodeMetadata operatorMetadata, FlowNode parent,
									  EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// The cast requires the native context, whose jar gate, env props and services the nested
		// engines reuse. Any other EngineContext fails here with ClassCastException.
		this.nativeEngineContext = (NativeEngineContext) engineContext;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		this.referencedProcessId = this.parameters.getParameterValue("referencedProcessId");
		this.referencedMementoId = this.parameters.getParameterValue("processMementoId");
		this.jobScheduleProfile = this.parameters.getParameterValue("jobScheduleProfile", null);
		// Each child of the variables group becomes a default keyed by its name. A child that is
		// not a plain Parameter, or whose value cannot be read, fails as a SengeeRuntimeException.
		GroupParameter variablesParam=(GroupParameter)this.parameters.getParameter("variables");
		for(Parameterization parameterization:variablesParam.getParameters()) {
			try {
				this.variables.put(parameterization.getName(), ((Parameter)parameterization).getValue());
			} catch (Exception e) {
				throw new SengeeRuntimeException(e);
			}			
		}

	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected void checkPorts() {
		// Exactly one input port is required, and each row it delivers drives one nested run.
		if (this.inputPorts.size() != 1) {
			throw new IllegalArgumentException(
					String.format("Operator '%s' should has only 1 input port!", this.alias));
		}
		this.inputPort = (OyezInputPort) this.inputPorts.iterator().next();
	}

	@Override
	protected void operatorInitialize() {
		this.referenceExecutionService = (ReferenceExecutionService) getEngineContext()
				.lookupService(ReferenceExecutionService.class);
		if (this.referenceExecutionService == null) {
			throw new OperationRuntimeException("Get ReferenceExecutionService failed!");
		}
		for (FlowPort port : this.outputPorts) {
			// Ports are keyed by name so that innerOperate can match the nested graph's output
			// ports to this operator's ports.
			this.outputPortMap.put(port.getName(), (OyezOutputPort) port);
		}
	}

	@Override
	protected void operatorDestroy() {
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata inputColumnSetMetadata) {
		return null;
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowOffset, Object row[]) {
		// The per-row hook contributes no values; rows are handled in the no-argument
		// innerOperate.
		return new Object[0];
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = this.inputPort.read();
		for (Map<String, Object> rowsAsMap : rowSet.getRowsAsMaps()) {
			// Termination is checked only between rows; a nested run that has already started runs
			// to its end in startAndWait.
			if (getEngineContext().isTermination()) {
				return;
			}
			// The defaults are copied first. A row column with the same name and a non-null value
			// then overrides a default, and columns not named in variables are ignored. For
			// example, defaults {region=east, limit=10} and row {region=west, limit=null, extra=5}
			// give {region=west, limit=10}.
			Map<String, Object> variableResult = new HashMap<>(this.variables);
			for (String name : this.variables.keySet()) {
				Object value = rowsAsMap.get(name);
				if (value != null) {
					variableResult.put(name, rowsAsMap.get(name));
				}
			}

			ProcessGraph processGraph = this.referenceExecutionService
					.getProcessGraph(getId(),
							getEngineContext().getTaskId(), variableResult);
			JarGate jarGate = this.nativeEngineContext.getJarGate();
			FlowNodeBuilder flowNodeBuilder = FlowNodeBuilderUtils.buildFlowNodeBuilder(jarGate,
					processGraph.getDependencies());
			try {
				this.oyezEngine = buildOyezEngine(processGraph, flowNodeBuilder, jarGate);
			} catch (Exception e) {
				// If the engine cannot be built, no listener exists to close the builder, so it is
				// closed here before rethrowing.
				flowNodeBuilder.close();
				throw new RuntimeException(e);
			}
			this.oyezEngine
					.setProcessEngineListener(new InnerProcessEngineListener(this.nativeEngineContext.getProcessRunningService(), flowNodeBuilder));

			// Redirect the referenced process's outputs to this operator's downstream ports
			OyezContainerOperator processOperator = this.oyezEngine.getProcessOperator();
			for (FlowPort port : processOperator.getOutputPorts()) {
				String portName = port.getName();
				if (portName.startsWith("result")) {
					continue;
				}
				// For each port matched by name, every port that feeds the nested output port has
				// its targets replaced by this operator's downstream ports. Ports whose names do
				// not match are left as they are.
				OyezOutputPort oyezOutputPort = this.outputPortMap.get(port.getName());
				if (oyezOutputPort != null) {
					Set<FlowPort> fromPorts = port.getFromPorts();
					for (FlowPort fromPort : fromPorts) {
						fromPort.getToPorts().clear();
						fromPort.getToPorts().addAll(oyezOutputPort.getToPorts());
					}
				}
			}

			// This call blocks until the nested engine stops, so each row's run finishes before
			// the next row begins.
			startAndWait(this.oyezEngine);
		}
	}
	
	public void startAndWait(OyezEngine oyezEngine ) {
		oyezEngine.start();
		// The loop polls every 10 ms, and an interrupt ends the wait with a RuntimeException.
		while(oyezEngine.isStarted()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void finishOperate(RunningState state, String errorMessage) {
		// The base finish runs first, and then the latest nested engine, if any, is stopped.
		// Engines from earlier rows have already stopped inside startAndWait.
		super.finishOperate(state, errorMessage);
		if(this.oyezEngine!=null) {
			this.oyezEngine.stop();
		}
	}

	protected OyezEngine buildOyezEngine(ProcessGraph processGraph, FlowNodeBuilder flowNodeBuilder,
										 JarGate jarGate) throws Exception {
		Properties props = new Properties();
		// Copying into a new Properties object gives the nested engine its own set of environment
		// properties.
		props.putAll(this.nativeEngineContext.getEnvProps());
		ProcessGraphGeer processGraphGeer = buildProcessGraphGeer(processGraph);
		return new InnerOyezEngine(props, flowNodeBuilder, this.nativeEngineContext.getRemoteServiceFinder(),
				getEngineContext(), processGraphGeer, jarGate);
	}

	protected ProcessGraphGeer buildProcessGraphGeer(ProcessGraph processGraph) throws IOException {
		GeeTask geeTask = buildGeeTask(processGraph);
		return new ProcessGraphGeer(geeTask);
	}

	protected GeeTask buildGeeTask(ProcessGraph processGraph) throws IOException {
		// The task carries this engine's task id, job id, job type and graph id. Only the graph
		// XML and the dependencies come from the referenced graph.
		GeneralGeeTask geeTask = new GeneralGeeTask(getEngineContext().getTaskId());
		geeTask.setJobId(getEngineContext().getJobId());
		geeTask.setJobType(this.nativeEngineContext.getJobType());
		ProcessGraphPayload processGraphPayload = new ProcessGraphPayload();
		processGraphPayload.setProperties(this.nativeEngineContext.getProcessGraphGeerProperties());
		processGraphPayload.setProcessGraphId(getEngineContext().getProcessGraphId());
		processGraphPayload.setProcessGraph(processGraph.getGraphXml());
		processGraphPayload.setDependencies(processGraph.getDependencies());
		geeTask.setPayload(processGraphPayload);
		return geeTask;
	}

	protected class InnerProcessEngineListener extends DefaultProcessEngineListener {
		protected FlowNodeBuilder flowNodeBuilder;

		public InnerProcessEngineListener(ProcessRunningService processRunningService,
										  FlowNodeBuilder flowNodeBuilder) {
			super(processRunningService);
			this.flowNodeBuilder = flowNodeBuilder;
		}

		@Override
		public void onProcessFinished(GeerResult geerResult) {
			// Closes the per-row builder once the nested process ends; the superclass handler is
			// not called here.
			if (this.flowNodeBuilder != null) {
				this.flowNodeBuilder.close();
			}
		}

		// Reports each distinct IO action only once
		@Override
		public void onIOFinished(IOAction ioAction) {
			StringBuilder sb = new StringBuilder();
			// The key joins operator id, IO type, media type, entity type and location with no
			// separator. reportedIoActions belongs to the operator, so an action already reported
			// during an earlier row's run is not reported again.
			sb.append(ioAction.getOperatorId()).append(ioAction.getIOType())
					.append(ioAction.getIOEntity().getMediaType()).append(ioAction.getIOEntity().getEntityType())
					.append(ioAction.getIOEntity().getLocation());
			if (!ReferenceExecutionOperator.this.reportedIoActions.contains(sb.toString())) {
				GeneralIOAction generalIOAction = (GeneralIOAction) ioAction;
				// Count and size are reported as -1 instead of the nested run's figures, and the
				// cast requires a GeneralIOAction.
				generalIOAction.setCount(-1);
				generalIOAction.setSize(-1L);
				super.onIOFinished(ioAction);
				ReferenceExecutionOperator.this.reportedIoActions.add(sb.toString());
			}
		}

		@Override
		public void onOperatorFinished(OperatorTracker operatorTracker) {
			super.onOperatorFinished(operatorTracker);
		}
	}

	class InnerOyezEngine extends OyezEngine {

		public InnerOyezEngine(Properties envProperties, FlowNodeBuilder flowNodeBuilder,
							   RemoteServiceFinder remoteServiceFinder, PythonInteractionContext pythonInteractionContext,
							   ProcessGraphGeer processGraphGeer, JarGate jarGate) throws OyezException {
			super(envProperties, flowNodeBuilder, remoteServiceFinder, pythonInteractionContext, processGraphGeer,
					jarGate);
		}

		@Override
		protected void initializeEngineLogger(Properties properties) {
			// The nested engine uses the outer engine's logger, and destroyEngineLogger below does
			// nothing, so the logger stays open for its owner.
			this.engineLogger = ReferenceExecutionOperator.this.nativeEngineContext.getOyezEngineLogger();
		}

		@Override
		protected void initializeScriptDir() {

		}

		// The inner engine shares the referencing engine's temp dir (and leaves it to that engine).
		@Override
		protected void initializeTempDir() {
			this.tempDir = new File(ReferenceExecutionOperator.this.getEngineContext().getTempPath());
		}

		@Override
		protected void destroyTempDir() {

		}

		@Override
		protected void destroyEngineLogger() {

		}
	}
}
