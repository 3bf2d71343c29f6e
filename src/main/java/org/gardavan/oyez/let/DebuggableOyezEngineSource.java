/*
 * Runs a task on a debuggable engine while keeping the base class's sequence: build, register,
 * notify started, start, report RUNNING. The task's dev language picks the engine. A missing
 * language or SenFlow builds the flow node builder from the task's own dependencies and uses
 * DebuggableOyezEngine. Any other language first rewrites the process graph from the program
 * template, then builds the builder from an empty map and uses ProgramDebuggableOyezEngine. The
 * engine is registered as EnhanceDebuggable instead of Trackable, and the started notice passes
 * true as its last flag where the base class passes false.
 */
package org.gardavan.oyez.let;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gardavan.oyez.debugger.DebuggableOyezEngine;
import org.gardavan.oyez.debugger.ProgramDebuggableOyezEngine;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.debuger.EnhanceDebuggable;
import org.gardavan.sengee.dev.DevLang;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.exception.WangeeRuntimeException;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

public class DebuggableOyezEngineSource extends OyezEngineSource {

    public DebuggableOyezEngineSource(String letId,
	    OyezLetConfiguration oyezLetConfiguration, JarGate jarGate,
	    RemoteServiceManager remoteServiceManager,
	    PythonInteractionContext pythonInteractionContext) {
	super(letId, oyezLetConfiguration, jarGate, remoteServiceManager,
		pythonInteractionContext);
	// Overwrites the type set by the super constructor, so this source reports "oyez.debug" while
	// its events still carry the plain reporter name.
	gsType = String.format("%s%s", REPORTER_OYEZ, ".debug");
    }

    @Override
    public void runTask(GeeTask geeTask) {
	if (logger.isInfoEnabled()) {
	    logger.info("start task {} on engine {} at {}", geeTask.getTaskId(), letId, new Date());
	}
	// One engine per source: the field stays set until releaseEngine clears it, so a second task
	// is refused until the first one finishes, stops or fails.
	if (oyezEngine != null) {
	    throw new IllegalStateException("The source was running!");
	}
	// Built outside the try, so a failure while reading the task propagates unchanged and no
	// FAILURE event is sent.
	processGraphGeer = new ProcessGraphGeer(geeTask);
	Map<String, Set<String>> dependencies = processGraphGeer
		.getDependencies();
	try {
	    if (processGraphGeer.getDevLang() == null
		    || DevLang.SenFlow.name().equals(
			    processGraphGeer.getDevLang())) {
		flowNodeBuilder = buildFlowNodeBuilder(dependencies);
		oyezEngine = new DebuggableOyezEngine(
			oyezLetConfiguration.getEnvProperties(), flowNodeBuilder, remoteServiceManager,
			pythonInteractionContext, processGraphGeer, jarGate);
	    } else {
		// The program's jars go into the generated graph through its dependencies placeholder, so
		// the class loader gets an empty map and no component groups.
		buildProgramGraph(processGraphGeer);
		dependencies = new HashMap<String, Set<String>>();
		flowNodeBuilder = buildFlowNodeBuilder(dependencies);
		oyezEngine = new ProgramDebuggableOyezEngine(
			oyezLetConfiguration.getEnvProperties(), flowNodeBuilder, remoteServiceManager,
			pythonInteractionContext, processGraphGeer, jarGate);
	    }
	    oyezEngine.setProcessEngineListener(innerProcessEngineListener);
	    oyezEngine.setProcessRunningService(processRunningService);
	    oyezEngineId = UUIDUtils.compressedUUID();
	    if (logger.isInfoEnabled()) {
		logger.info("before regist: {},id: {}", new Date(), oyezEngineId);
	    }
	    // Registration comes before the started notice, which carries this same id.
	    remoteServiceManager.registNamedService(oyezEngineId,
		    EnhanceDebuggable.class, oyezEngine);
	    if (logger.isInfoEnabled()) {
		logger.info("before notify started: {}", new Date());
	    }
	    processRunningService.notifyProcessStarted(
		    processGraphGeer.getJobId(), processGraphGeer.getTaskId(),
		    oyezEngineId, true, true);
	    if (logger.isInfoEnabled()) {
		logger.info("before engine start: {}", new Date());
	    }
	    oyezEngine.start();
	    onEvent(new GeneralGeeTaskEvent(geeTask, RunningState.RUNNING,
		    REPORTER_OYEZ));
	    if (logger.isInfoEnabled()) {
		logger.info("end: {}", new Date());
	    }
	} catch (Throwable t) {
	    logger.error(t.getMessage(), t);
	    onEvent(new GeneralGeeTaskEvent(geeTask, RunningState.FAILURE,
		    REPORTER_OYEZ));
	    releaseEngine();
	    throw new WangeeRuntimeException("build oyez engine failed!", t);
	}
    }
}
