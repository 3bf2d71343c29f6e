/*
 * Creates and hosts the engine sources of one WangeeLet and ties their registration to the let's
 * lifecycle. Each constructor gets a configuration, attaches the connection listener, builds the
 * JarGate and only then calls buildOyezLet, because every source is constructed with that gate and
 * with one OyezPythonInteractionContext that they all share. buildOyezLet rewrites the
 * configuration's work directory to a fresh per-let directory before any source sees it, and
 * collects every source it builds in allEngineSources. open() opens the let, registers the
 * sources, then starts the shared Python context; close() stops that context and closes the let.
 */
package org.gardavan.oyez.let;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.oyez.engine.OyezPythonInteractionContext;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.jg.JarDependencyService;
import org.gardavan.sengee.jg.SengeeJarGate;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.util.io.FileUtils;
import org.gardavan.util.io.PathUtils;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.let.WangeeLet;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.RegistrationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Hosts one WangeeLet and builds the plain, stream, job-control and debuggable engine sources for
 * it. open() registers all of them, and OyezLetConnectionListener registers them again on every
 * new connection.
 */
public class OyezLet {
	protected static Logger logger = LoggerFactory.getLogger(OyezLet.class);

	protected RemoteServiceManager remoteServiceManager;
	protected OyezLetConfiguration configuration;
	/**
	 * Set once open() has registered the sources; close() leaves it set, so the connection
	 * listener keeps re-registering on reconnects after a close.
	 */
	protected boolean registed = false;
	/**
	 * Makes open() and close() do their work once per transition; it only turns true after
	 * registration has succeeded.
	 */
	protected boolean opened = false;
	protected WangeeLet wangeeLet;

	protected JarGate jarGate;
	protected OyezPythonInteractionContext pythonInteractionContext;
	protected OyezEngineSource[] oyezEngineSources;
	protected OyezStreamEngineSource[] oyezStreamEngineSources;
	protected OyezJobCtrlEngineSource[] oyezJobCtrlEngineSources;
	protected DebuggableOyezEngineSource[] oyezDebuggableEngineSources;
	/**
	 * Every source built, in build order: plain, stream, job-control, then debuggable.
	 * getAllEngineSources hands out this same list, which OyezLetComponent scans for its shell
	 * commands.
	 */
	protected List<OyezEngineSource> allEngineSources = new LinkedList<OyezEngineSource>();

	/**
	 * Loads the YAML configFile and creates its own WangeeLet; configuration is assigned last,
	 * after buildOyezLet has already replaced its workDir with the per-let directory.
	 */
	public OyezLet(String nodeId, String letId, String configFile,
			RemoteServiceManager remoteServiceManager) throws IOException,
			FlowxException {
		// Validate.notNull throws NullPointerException with this message before anything is built.
		Validate.notNull(remoteServiceManager, "remoteServiceManager is null!");
		// 加载配置
		OyezLetConfiguration conf = loadConfiguration(configFile);
		// 创建Let
		wangeeLet = new WangeeLet(letId, conf);
		// The listener does nothing until open() sets registed, so connections made before open()
		// register nothing.
		wangeeLet.setConnectionListener(new OyezLetConnectionListener());
		// 构造并注册JarGate
		jarGate = createJarGate(conf, remoteServiceManager);
		// 构建Oyez Engine Source
		buildOyezLet(nodeId, letId, conf, remoteServiceManager);
		configuration = conf;
	}

	/**
	 * Builds the base gate from workDir and the JarGate settings, and also stores it in the
	 * jarGate field; the caller then overwrites that field with the return value. When the service
	 * manager offers a JarDependencyService, the base gate is wrapped in a SengeeJarGate that
	 * keeps its stamps in jarStampsFile.json under the local lib path.
	 */
	protected JarGate createJarGate(OyezLetConfiguration olConf,
			RemoteServiceManager remoteServiceManager) throws IOException {
		jarGate = JarGateFactoryHelper.createJarGate(olConf.workDir,
				olConf.jarGateConfiguration, remoteServiceManager);
		JarDependencyService jarDependencyService = remoteServiceManager
				.lookupService(JarDependencyService.class);
		// No dependency service available: the plain gate is returned unwrapped.
		if (jarDependencyService == null) {
			return jarGate;
		}
		// 自带jar包依赖服务管理功能
		String fileName = PathUtils.applyPath(olConf.getJarGateConfiguration()
				.getLocalLibPath(), "jarStampsFile.json");
		return new SengeeJarGate(jarGate, jarDependencyService, fileName);
	}

	/**
	 * SnakeYAML, given a Constructor rooted at OyezLetConfiguration, maps the document's top-level
	 * keys onto that class; the resource loader resolves configFile to the stream.
	 */
	protected OyezLetConfiguration loadConfiguration(String configFile)
			throws IOException {
		Constructor constructor = new Constructor(OyezLetConfiguration.class);
		Yaml yaml = new Yaml(constructor);
		ResourceLoader resourceLoader = new DefaultResourceLoader();
		Resource resource = resourceLoader.getResource(configFile);
		InputStream inputStream = resource.getInputStream();
		// The finally block closes the stream whether parsing succeeds or throws.
		try {
			return (OyezLetConfiguration) yaml.load(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Uses the given configuration object directly, so after construction the caller sees its
	 * workDir changed to the per-let directory.
	 */
	public OyezLet(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceManager) throws FlowxException,
			IOException {
		Validate.notNull(remoteServiceManager, "remoteServiceInvoker is null!");
		wangeeLet = new WangeeLet(letId, oyezLetConfiguration);
		wangeeLet.setConnectionListener(new OyezLetConnectionListener());
		// 构造并注册JarGate
		jarGate = createJarGate(oyezLetConfiguration, remoteServiceManager);
		buildOyezLet(nodeId, letId, oyezLetConfiguration, remoteServiceManager);
		configuration = oyezLetConfiguration;
	}

	/**
	 * The given WangeeLet's id serves as both the node id and the let id of buildOyezLet.
	 */
	public OyezLet(OyezLetConfiguration oyezLetConfiguration,
			WangeeLet wangeeLet, RemoteServiceManager remoteServiceInvoker)
			throws IOException, FlowxException {
		Validate.notNull(remoteServiceInvoker, "remoteServiceInvoker is null!");
		Validate.notNull(wangeeLet, "wangeeLet is null!");
		this.wangeeLet = wangeeLet;
		wangeeLet.setConnectionListener(new OyezLetConnectionListener());
		// 构造并注册JarGate
		jarGate = createJarGate(oyezLetConfiguration, remoteServiceInvoker);
		buildOyezLet(wangeeLet.getLetId(), wangeeLet.getLetId(),
				oyezLetConfiguration, remoteServiceInvoker);
		configuration = oyezLetConfiguration;
	}

	/**
	 * Order matters: the workDir is rewritten and the Python context created before any source is
	 * built, since each source receives the configuration and the context at construction.
	 */
	protected void buildOyezLet(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceInvoker) throws FlowxException {
		// 修正工作目录，按照letId建立目录层次
		String letWorkDir = prepareLetWorkdir(letId,
				oyezLetConfiguration.getWorkDir());
		// For workDir "/data/oyez" and letId "n1.c1" this stores "/data/oyez/n1.c1", and every
		// source built below receives that path.
		oyezLetConfiguration.setWorkDir(letWorkDir);

		// One context on the configured port is shared by all sources; it is only started in
		// open().
		pythonInteractionContext = new OyezPythonInteractionContext(
				oyezLetConfiguration.getPythonInteractionPort());
		// 构建oyez引擎Source
		buildOyezEngineSources(nodeId, letId, oyezLetConfiguration,
				remoteServiceInvoker);
		buildOyezStreamEngineSources(nodeId, letId, oyezLetConfiguration,
				remoteServiceInvoker);
		// 构建oyez job control引擎Source
		buildOyezJobCtrlEngineSources(nodeId, letId, oyezLetConfiguration,
				remoteServiceInvoker);
		// 构建可调试引擎Source
		buildDebuggableEngineSources(nodeId, letId, oyezLetConfiguration,
				remoteServiceInvoker);
	}

	/**
	 * Creates getEngineInstances() plain sources: zero gives an empty array, and a negative count
	 * throws NegativeArraySizeException.
	 */
	protected void buildOyezEngineSources(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceInvoker) {
		// 注册oyez引擎Source
		oyezEngineSources = new OyezEngineSource[oyezLetConfiguration
				.getEngineInstances()];
		for (int i = 0; i < oyezLetConfiguration.getEngineInstances(); i++) {
			oyezEngineSources[i] = new OyezEngineSource(letId,
					oyezLetConfiguration, jarGate, remoteServiceInvoker,
					pythonInteractionContext);
			// Configured tags are copied first and workNode is put after, so a configured workNode
			// tag is replaced by nodeId.
			if (oyezLetConfiguration.getTags() != null) {
				oyezEngineSources[i].getTags().putAll(
						oyezLetConfiguration.getTags());
			}
			oyezEngineSources[i].getTags().put("workNode", nodeId);
			allEngineSources.add(oyezEngineSources[i]);
		}
	}

	/**
	 * Same pattern as buildOyezEngineSources, sized by getStreamEngineInstances().
	 */
	protected void buildOyezStreamEngineSources(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceInvoker) {
		// 注册oyez引擎Source
		oyezStreamEngineSources = new OyezStreamEngineSource[oyezLetConfiguration
				.getStreamEngineInstances()];
		for (int i = 0; i < oyezLetConfiguration.getStreamEngineInstances(); i++) {
			oyezStreamEngineSources[i] = new OyezStreamEngineSource(letId,
					oyezLetConfiguration, jarGate, remoteServiceInvoker,
					pythonInteractionContext);
			if (oyezLetConfiguration.getTags() != null) {
				oyezStreamEngineSources[i].getTags().putAll(
						oyezLetConfiguration.getTags());
			}
			oyezStreamEngineSources[i].getTags().put("workNode", nodeId);
			allEngineSources.add(oyezStreamEngineSources[i]);
		}
	}

	/**
	 * Same pattern, sized by getJobCtrlEngineInstances().
	 */
	protected void buildOyezJobCtrlEngineSources(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceInvoker) {
		// 注册oyez引擎Source
		oyezJobCtrlEngineSources = new OyezJobCtrlEngineSource[oyezLetConfiguration
				.getJobCtrlEngineInstances()];
		for (int i = 0; i < oyezLetConfiguration.getJobCtrlEngineInstances(); i++) {
			oyezJobCtrlEngineSources[i] = new OyezJobCtrlEngineSource(letId,
					oyezLetConfiguration, jarGate, remoteServiceInvoker,
					pythonInteractionContext);
			if (oyezLetConfiguration.getTags() != null) {
				oyezJobCtrlEngineSources[i].getTags().putAll(
						oyezLetConfiguration.getTags());
			}
			oyezJobCtrlEngineSources[i].getTags().put("workNode", nodeId);
			allEngineSources.add(oyezJobCtrlEngineSources[i]);
		}
	}

	/**
	 * Same pattern, sized by getDebuggableEngineInstances().
	 */
	protected void buildDebuggableEngineSources(String nodeId, String letId,
			OyezLetConfiguration oyezLetConfiguration,
			RemoteServiceManager remoteServiceInvoker) {
		// 注册调试引擎Source
		oyezDebuggableEngineSources = new DebuggableOyezEngineSource[oyezLetConfiguration
				.getDebuggableEngineInstances()];
		for (int i = 0; i < oyezLetConfiguration
				.getDebuggableEngineInstances(); i++) {
			oyezDebuggableEngineSources[i] = new DebuggableOyezEngineSource(
					letId, oyezLetConfiguration, jarGate, remoteServiceInvoker,
					pythonInteractionContext);
			if (oyezLetConfiguration.getTags() != null) {
				oyezDebuggableEngineSources[i].getTags().putAll(
						oyezLetConfiguration.getTags());
			}
			oyezDebuggableEngineSources[i].getTags().put("workNode", nodeId);
			allEngineSources.add(oyezDebuggableEngineSources[i]);
		}
	}

	/**
	 * Appends letId to workDir, adding a slash only when workDir lacks a trailing one: "/tmp/w/"
	 * and "/tmp/w" both give "/tmp/w/let1" for letId "let1". An empty workDir throws
	 * StringIndexOutOfBoundsException at charAt(-1).
	 */
	protected String prepareLetWorkdir(String letId, String workDir) {
		if (workDir.charAt(workDir.length() - 1) == '/') {
			workDir = String.format("%s%s", workDir, letId);
		} else {
			workDir = String.format("%s/%s", workDir, letId);
		}
		File workDirPath = new File(workDir);
		// An existing directory is removed with FileUtils.deleteDir, so files from an earlier run
		// of the same let are discarded on each construction.
		if (workDirPath.exists()) {
			FileUtils.deleteDir(workDirPath);
			workDirPath = new File(workDir);
		}
		// The boolean from mkdirs is ignored, so a directory that cannot be created does not stop
		// construction.
		workDirPath.mkdirs();
		return workDir;
	}

	/**
	 * Synchronized, and does nothing while opened. The let is opened before registration because
	 * registration goes through it, and the Python context starts last. If registration throws,
	 * the let stays open but opened stays false, so a later call runs wangeeLet.open() again.
	 */
	public synchronized void open() throws WangeeException {
		if (!opened) {
			wangeeLet.open();

			try {
				registTaskServicesAndSources();
			} catch (RegistrationException e) {
				throw new WangeeException("Regist oyez engine source failed!",
						e);
			}
			pythonInteractionContext.start();
			registed = true;
			opened = true;
		}
	}

	/**
	 * Registers each source twice: as a task service under its source id and as a
	 * GeneralGeeSource. The order is plain, debuggable, then stream and job-control; the first
	 * RegistrationException aborts the rest.
	 */
	protected void registTaskServicesAndSources() throws RegistrationException {
		for (int i = 0; i < oyezEngineSources.length; i++) {
			wangeeLet.registTaskService(oyezEngineSources[i].getSourceId(),
					oyezEngineSources[i]);

			wangeeLet.regist(new GeneralGeeSource(oyezEngineSources[i]));
		}

		for (int i = 0; i < oyezDebuggableEngineSources.length; i++) {
			wangeeLet.registTaskService(
					oyezDebuggableEngineSources[i].getSourceId(),
					oyezDebuggableEngineSources[i]);

			wangeeLet.regist(new GeneralGeeSource(
					oyezDebuggableEngineSources[i]));
		}

		for (OyezEngineSource source : streamAndJobCtrlSources()) {
			wangeeLet.registTaskService(source.getSourceId(), source);
			wangeeLet.regist(new GeneralGeeSource(source));
		}
	}

	/**
	 * Reconnect variant: re-registers only the GeneralGeeSource wrappers and leaves the task
	 * services as open() registered them.
	 */
	protected void registSources() throws RegistrationException {
		for (int i = 0; i < oyezEngineSources.length; i++) {
			wangeeLet.regist(new GeneralGeeSource(oyezEngineSources[i]));
		}

		for (int i = 0; i < oyezDebuggableEngineSources.length; i++) {
			wangeeLet.regist(new GeneralGeeSource(
					oyezDebuggableEngineSources[i]));
		}

		for (OyezEngineSource source : streamAndJobCtrlSources()) {
			wangeeLet.regist(new GeneralGeeSource(source));
		}
	}

	/**
	 * Builds a new list on each call: the stream array's elements followed by the job-control
	 * array's.
	 */
	protected List<OyezEngineSource> streamAndJobCtrlSources() {
		List<OyezEngineSource> sources = new LinkedList<OyezEngineSource>(Arrays.asList(oyezStreamEngineSources));
		sources.addAll(Arrays.asList(oyezJobCtrlEngineSources));
		return sources;
	}

	/**
	 * Returns the live list, not a copy; callers iterating it see every source built in the
	 * constructor.
	 */
	protected List<OyezEngineSource> getAllEngineSources() {
		return allEngineSources;
	}

	/**
	 * Not synchronized, unlike open(). A failure while stopping the Python context is only logged,
	 * so the let still gets closed; registed is not reset.
	 */
	public void close() throws WangeeException {
		if (opened) {
			try {
				pythonInteractionContext.stop();
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
			wangeeLet.close();
			opened = false;
		}
	}

	protected class OyezLetConnectionListener implements YeeConnectionListener {
		public OyezLetConnectionListener() {
		}

		/**
		 * peerId is ignored; each connection re-registers all gee sources, and a failure is logged
		 * rather than thrown into the connection code.
		 */
		public void onConnected(String peerId) {
			if (registed) {
				try {
					registSources();
				} catch (RegistrationException e) {
					logger.warn("Regist oyez engine source failed!", e);
				}
			}
		}

		/**
		 * Disconnects need no action here.
		 */
		public void onBreaked(String peerId) {
		}
	}
}
