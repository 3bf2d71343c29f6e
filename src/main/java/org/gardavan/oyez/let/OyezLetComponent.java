/*
 * Wraps an OyezLet as a container service and exposes its engine sources through shell commands.
 * innerInitialize reads the YAML file named by the configFile parameter, applies any
 * instance-count overrides, builds the OyezLet with the container id as node id and
 * "containerId.componentId" as let id, and gives it a service manager that forwards to the
 * container context; only then are the four commands registered. innerStart and innerStop open and
 * close the let, while innerDestroy only removes the commands. Each command finds sources by
 * scanning the let's getAllEngineSources list.
 */
package org.gardavan.oyez.let;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.component.AbstractTenonService;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.oyez.debugger.DebuggableOyezEngine;
import org.gardavan.sengee.debuger.Breakpoint;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.exception.ServiceRegistrationException;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.wangee.exception.WangeeException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class OyezLetComponent extends AbstractTenonService {
	public static final String PROP_OYEZLET_CONFIGFILE = "configFile";
	public static final String PROP_OYEZLET_ENG_INS = "engineInstantces";
	public static final String PROP_OYEZLET_JOBCTRL_ENG_INS = "jobCtrlEngineInstantces";
	public static final String PROP_OYEZLET_DBG_ENG_INS = "dbgEngineInstantces";

	/**
	 * Null until innerInitialize succeeds; innerStop checks for null but innerStart does not.
	 */
	protected OyezLet oyezLet;

	public OyezLetComponent(FlowNodeMetadata flowNodeMetadata,
			ContainerContext containerContext) {
		super(flowNodeMetadata, containerContext);
	}

	public OyezLetComponent(String id, GroupParameter settings,
			ContainerContext containerContext) {
		super(id, settings, containerContext);
	}

	@Override
	protected void innerStart() {
		// Any failure from open(), checked or not, is rethrown as MortenRuntimeException with the
		// same message.
		try {
			oyezLet.open();
		} catch (Exception e) {
			throw new MortenRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	protected void innerStop() {
		try {
			if (oyezLet != null) {
				oyezLet.close();
			}
		} catch (WangeeException e) {
			throw new MortenRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	protected void innerInitialize() {
		// Repeated initialization keeps the first let and does not register the commands a second
		// time.
		if (oyezLet != null) {
			return;
		}
		OyezLetConfiguration oyezLetConfiguration = buildOyezLetConfiguration();
		try {
			// For container "c1" and component "let" the node id is "c1" and the let id "c1.let",
			// so the let's work directory ends in "/c1.let".
			oyezLet = new OyezLet(containerContext.getContainerId(),
					String.format("%s.%s", containerContext.getContainerId(),
							getId()), oyezLetConfiguration,
					new ContextRemoteServiceManager());
			// Registered only after the constructor returns, so a failed build leaves no commands
			// behind.
			registerCommands();
		} catch (Exception e) {
			throw new MortenRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Loads the YAML file, then overrides the engine, job-control and debuggable instance counts
	 * from parameters. An absent parameter reads as -1 and keeps the YAML value: with
	 * engineInstantces=4 the file's engine count becomes 4. An explicit -1 therefore also keeps
	 * it. No parameter overrides the stream engine count.
	 */
	protected OyezLetConfiguration buildOyezLetConfiguration() {
		GroupParameter groupParameter = getParameters();
		String configFile = groupParameter
				.getParameterValue(PROP_OYEZLET_CONFIGFILE);
		try {
			OyezLetConfiguration oyezLetConfiguration = loadConfiguration(configFile);
			int engineInstances = groupParameter.getParameterValueAsInt(
					PROP_OYEZLET_ENG_INS, -1);
			if (engineInstances != -1) {
				oyezLetConfiguration.setEngineInstances(engineInstances);
			}
			int jobCtrlEngineInstances = groupParameter
					.getParameterValueAsInt(PROP_OYEZLET_JOBCTRL_ENG_INS, -1);
			if (jobCtrlEngineInstances != -1) {
				oyezLetConfiguration
						.setJobCtrlEngineInstances(jobCtrlEngineInstances);
			}

			int dbgEngineInstances = groupParameter
					.getParameterValueAsInt(PROP_OYEZLET_DBG_ENG_INS, -1);
			if (dbgEngineInstances != -1) {
				oyezLetConfiguration
						.setDebuggableEngineInstances(dbgEngineInstances);
			}

			return oyezLetConfiguration;
		} catch (IOException e) {
			throw new MortenRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same loading as OyezLet.loadConfiguration: SnakeYAML maps the resource onto
	 * OyezLetConfiguration, and the finally block closes the stream on success or failure.
	 */
	protected OyezLetConfiguration loadConfiguration(String configFile)
			throws IOException {
		Constructor constructor = new Constructor(OyezLetConfiguration.class);
		Yaml yaml = new Yaml(constructor);
		ResourceLoader resourceLoader = new DefaultResourceLoader();
		Resource resource = resourceLoader.getResource(configFile);
		InputStream inputStream = resource.getInputStream();
		try {
			return (OyezLetConfiguration) yaml.load(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Removes the commands only; closing the let is left to innerStop.
	 */
	@Override
	protected void innerDestroy() {
		unregisterCommands();
	}

	/**
	 * Adapts the container context to RemoteServiceManager, which OyezLet uses to look up
	 * JarDependencyService. Registration errors become ServiceRegistrationException and lookup
	 * errors become SengeeRuntimeException. Lookup results are cast unchecked to whatever T the
	 * caller expects, so a wrong type fails at the caller's assignment.
	 */
	protected class ContextRemoteServiceManager implements RemoteServiceManager {

		public ContextRemoteServiceManager() {
		}

		@Override
		public void registNamedService(String name, Class<?> serviceClass,
				Object service) throws ServiceRegistrationException {
			try {
				getContainerContext().registNamedService(name, serviceClass,
						service);
			} catch (MortenServiceException e) {
				throw new ServiceRegistrationException(e.getMessage(), e);
			}
		}

		@Override
		public boolean unregistNamedService(String name)
				throws ServiceRegistrationException {
			try {
				return getContainerContext().unregistNamedService(name);
			} catch (MortenServiceException e) {
				throw new ServiceRegistrationException(e.getMessage(), e);
			}
		}

		@Override
		public <T> T lookupService(Class<?> serviceClass) {
			try {
				return (T) getContainerContext().lookup(serviceClass);
			} catch (MortenServiceException e) {
				throw new SengeeRuntimeException(e.getMessage(), e);
			}
		}

		public <T> T lookupNamedService(String name) {
			try {
				return (T) getContainerContext().lookupNamedService(name);
			} catch (MortenServiceException e) {
				throw new SengeeRuntimeException(e.getMessage(), e);
			}
		}

		/**
		 * Passed through without exception translation.
		 */
		public <T> T delegate(Object object, Class<?> delegatedClass) {
			return (T) getContainerContext().delegate(object, delegatedClass);
		}

		public <T> T undelegate(Object object) {
			return (T) getContainerContext().undelegate(object);
		}
	}

	/**
	 * Linear scan in build order that returns the first source whose id equals the argument, or
	 * null when none does.
	 */
	protected OyezEngineSource findEngineSourceById(String engineSourceId) {
		for (OyezEngineSource engineSource : oyezLet.getAllEngineSources()) {
			if (engineSource.getSourceId().equals(engineSourceId)) {
				return engineSource;
			}
		}
		return null;
	}

	/**
	 * These names must match those in unregisterCommands, which removes the commands by name.
	 */
	protected void registerCommands() {
		getContainerContext().registerCommand("showAllEngSources",
				new ShowAllCommand());
		getContainerContext().registerCommand("showEngSource",
				new ShowCommand());
		getContainerContext()
				.registerCommand("showGraph", new ShowGraphCommand());
		getContainerContext().registerCommand("releaseEngSource",
				new ReleaseCommand());
	}

	protected void unregisterCommands() {
		getContainerContext().unregisterCommand("showAllEngSources");
		getContainerContext().unregisterCommand("showEngSource");
		getContainerContext().unregisterCommand("showGraph");
		getContainerContext().unregisterCommand("releaseEngSource");
	}

	/**
	 * Prints a header, then one comma-separated line per source; TaskId, GraphId and DevLang stay
	 * "n/a" for a source with no engine attached, because the graph geer is only read when
	 * getOyezEngine() is non-null.
	 */
	protected class ShowAllCommand implements SimpleShellServer.Command {

		public ShowAllCommand() {
		}

		public String getCommandPrompt() {
			return "showAllEngSources: show all engine sources!";
		}

		public void execute(String commandName, String args,
				NetTerminal netTerminal) throws IOException {
			netTerminal
					.writeLine("SourceId, SourceType, TaskId, GraphId, DevLang");
			for (OyezEngineSource oyezEngineSource : oyezLet
					.getAllEngineSources()) {
				String taskId = "n/a";
				String graphId = "n/a";
				String devLang = "n/a";
				if (oyezEngineSource.getOyezEngine() != null) {
					taskId = oyezEngineSource.getProcessGraphGeer().getTaskId();
					graphId = oyezEngineSource.getProcessGraphGeer()
							.getProcessGraphId();
					devLang = oyezEngineSource.getProcessGraphGeer()
							.getDevLang();
				}
				String d = String.format("%s, %s, %s, %s, %s",
						oyezEngineSource.getSourceId(),
						oyezEngineSource.getGsType(), taskId, graphId, devLang);
				netTerminal.writeLine(d);
			}
		}
	}

	protected class ShowCommand implements SimpleShellServer.Command {

		public ShowCommand() {
		}

		public String getCommandPrompt() {
			return "showEngSource [engineSourceId]: show engine source!";
		}

		/**
		 * The whole argument string is used as the source id. Only SourceId and SourceType are
		 * printed for a source without an engine, and GraphId and MainCommand are printed only
		 * when non-null.
		 */
		public void execute(String commandName, String engineSourceId,
				NetTerminal netTerminal) throws IOException {
			OyezEngineSource engineSource = findEngineSourceById(engineSourceId);
			if (engineSource == null) {
				netTerminal.writeLine(String.format(
						"There is no engine source with id '%s'!",
						engineSourceId));
				return;
			}

			netTerminal.writeLine(String.format("SourceId:%s",
					engineSource.getSourceId()));
			netTerminal.writeLine(String.format("SourceType:%s",
					engineSource.getGsType()));

			if (engineSource.getOyezEngine() == null) {
				return;
			}

			ProcessGraphGeer processGraphGeer = engineSource
					.getProcessGraphGeer();
			netTerminal.writeLine(String.format("EngineId:%s",
					engineSource.getOyezEngineId()));
			netTerminal.writeLine(String.format("JobId:%s",
					processGraphGeer.getJobId()));
			netTerminal.writeLine(String.format("TaskId:%s",
					processGraphGeer.getTaskId()));
			netTerminal.writeLine(String.format("DevLang:%s",
					processGraphGeer.getDevLang()));
			if (processGraphGeer.getProcessGraphId() != null) {
				netTerminal.writeLine(String.format("GraphId:%s",
						processGraphGeer.getProcessGraphId()));
			}

			if (processGraphGeer.getMainCommand() != null) {
				netTerminal.writeLine(String.format("MainCommand:%s",
						processGraphGeer.getMainCommand()));
			}
			// Debuggable engines also report whether they are stopped at a breakpoint and list
			// each breakpoint as operatorId.portName.
			if (engineSource.getOyezEngine() instanceof DebuggableOyezEngine) {
				DebuggableOyezEngine debuggableOyezEngine = (DebuggableOyezEngine) engineSource
						.getOyezEngine();
				netTerminal.writeLine(String.format("Breaked: %b",
						debuggableOyezEngine.isBreaked()));
				for (Breakpoint breakpoint : debuggableOyezEngine
						.getBreakedpoints()) {
					netTerminal
							.writeLine(String.format("Breaked at %s.%s",
									breakpoint.getOperatorId(),
									breakpoint.getPortName()));
				}
			}
		}
	}

	protected class ShowGraphCommand implements SimpleShellServer.Command {

		public ShowGraphCommand() {
		}

		public String getCommandPrompt() {
			return "showGraph [engineSourceId]: show graph!";
		}

		/**
		 * Prints the graph only when the source exists, has an engine and its geer holds a
		 * non-null graph; otherwise nothing beyond the missing-id message is written.
		 */
		public void execute(String commandName, String engineSourceId,
				NetTerminal netTerminal) throws IOException {
			OyezEngineSource engineSource = findEngineSourceById(engineSourceId);
			if (engineSource == null) {
				netTerminal.writeLine(String.format(
						"There is no engine source with id '%s'!",
						engineSourceId));
				return;
			}

			if (engineSource.getOyezEngine() == null) {
				return;
			}
			if (engineSource.getProcessGraphGeer().getProcessGraph() != null) {
				netTerminal.writeLine(engineSource.getProcessGraphGeer()
						.getProcessGraph());
			}
		}
	}

	protected class ReleaseCommand implements SimpleShellServer.Command {

		public ReleaseCommand() {
		}

		public String getCommandPrompt() {
			return "releaseEngSource [engineSourceId]: show engine source!";
		}

		/**
		 * Stops the source's task by calling stopTask with null.
		 */
		public void execute(String commandName, String engineSourceId,
				NetTerminal netTerminal) throws IOException {
			OyezEngineSource engineSource = findEngineSourceById(engineSourceId);
			if (engineSource == null) {
				netTerminal.writeLine(String.format(
						"There is no engine source with id '%s'!",
						engineSourceId));
				return;
			}

			try {
				engineSource.stopTask(null);
				netTerminal.writeLine(String
						.format("Released engine source '%s' successed!",
								engineSourceId));
			} catch (Throwable t) {
				// A failure is printed to standard error, not to the terminal, so the shell user
				// sees no message in that case.
				t.printStackTrace();
			}

		}
	}
}
