/*
 * Turns a GeeTask into a running process engine and reports its life cycle. runTask builds a
 * ProcessGraphGeer and a FlowNodeBuilder whose isolated loader holds the task's jars, resolved
 * through the JarGate. It then builds the engine, registers it with the RemoteServiceManager under
 * a fresh id, tells the ProcessRunningService the process started, and starts it. oyezEngine,
 * oyezEngineId and flowNodeBuilder hold the one live run. releaseEngine clears them on a build
 * failure, on stopTask, and when the inner listener sees the process finish. Task state changes go
 * to the single listener set through setEventListener.
 */
package org.gardavan.oyez.let;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.oyez.engine.OyezEngine;
import org.gardavan.oyez.engine.OyezProcessEngine;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.dev.DevLang;
import org.gardavan.sengee.engine.ProcessEngineListener;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.exception.ServiceRegistrationException;
import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.geer.Trackable;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.util.cntr.IsolatedComponentLoader;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.ZipUtils;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.exception.WangeeRuntimeException;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OyezEngineSource extends GeneralGeeSource implements
        GeeTaskService {

    /**
     * Reporter name carried by every task event and used as the base of gsType; subclasses append
     * a suffix to it.
     */
    public static final String REPORTER_OYEZ = "oyez";

    protected static Logger logger = LoggerFactory
            .getLogger(OyezEngineSource.class);

    public static final String LIB_PATH = "lib";

    protected OyezLetConfiguration oyezLetConfiguration;

    protected JarGate jarGate;

    protected RemoteServiceManager remoteServiceManager;

    protected PythonInteractionContext pythonInteractionContext;

    protected ProcessGraphGeer processGraphGeer;

    protected FlowNodeBuilder flowNodeBuilder;

    /**
     * Non-null only while a run is live; runTask throws while it is set.
     */
    protected OyezProcessEngine oyezEngine;

    /**
     * Name the engine is registered under with the remote service manager; releaseEngine resets it
     * to null.
     */
    protected String oyezEngineId;

    /**
     * One listener instance shared by every engine this source builds; it forwards engine
     * callbacks and ends the run when the process finishes.
     */
    protected InnerProcessEngineListener innerProcessEngineListener = new InnerProcessEngineListener();

    private GeeTaskEventListener taskEventListener;

    protected ProcessRunningService processRunningService;

    public OyezEngineSource(String letId,
            OyezLetConfiguration oyezLetConfiguration, JarGate jarGate,
            RemoteServiceManager remoteServiceManager,
            PythonInteractionContext pythonInteractionContext) {
        this.sourceId = UUIDUtils.compressedUUID();
        this.letId = letId;
        this.gsType = REPORTER_OYEZ;
        this.oyezLetConfiguration = oyezLetConfiguration;
        this.jarGate = jarGate;
        this.remoteServiceManager = remoteServiceManager;
        this.pythonInteractionContext = pythonInteractionContext;
        // Looked up once; construction fails without a ProcessRunningService, so the other methods
        // use the field without a null check.
        this.processRunningService = (ProcessRunningService) remoteServiceManager
                .lookupService(ProcessRunningService.class);
        if (processRunningService == null) {
            throw new IllegalStateException(
                    "Couldn't find process running service!");
        }
    }

    @Override
    public void runTask(GeeTask geeTask) {
        if (oyezEngine != null) {
            throw new IllegalStateException("The source was running!");
        }
        // Built before the try, so the catch can read the task back from it; an exception here
        // leaves without a FAILURE event.
        processGraphGeer = new ProcessGraphGeer(geeTask);
        Map<String, Set<String>> dependencies = processGraphGeer
                .getDependencies();
        try {
            // A null language counts as SenFlow. Any other language swaps in the program template
            // graph and empties the dependency map, because the jars then travel inside the graph.
            if (processGraphGeer.getDevLang() != null
                    && !DevLang.SenFlow.name()
                    .equals(processGraphGeer.getDevLang())) {
                buildProgramGraph(processGraphGeer);
                dependencies = new HashMap<String, Set<String>>();
            }
            flowNodeBuilder = buildFlowNodeBuilder(dependencies);
            oyezEngine = new OyezEngine(
                    oyezLetConfiguration.getEnvProperties(), flowNodeBuilder,
                    remoteServiceManager, pythonInteractionContext,
                    processGraphGeer, jarGate);
            oyezEngine.setProcessEngineListener(innerProcessEngineListener);
            oyezEngine.setProcessRunningService(processRunningService);
            // A fresh id per run, so each run's engine is registered under a new name.
            oyezEngineId = UUIDUtils.compressedUUID();
            remoteServiceManager.registNamedService(oyezEngineId,
                    Trackable.class, oyezEngine);
            processRunningService.notifyProcessStarted(
                    processGraphGeer.getJobId(), processGraphGeer.getTaskId(),
                    oyezEngineId, true, false);
            // RUNNING is sent only after start returns; an exception from start is caught below
            // and becomes FAILURE.
            oyezEngine.start();
            onEvent(new GeneralGeeTaskEvent(processGraphGeer.getGeeTask(),
                    RunningState.RUNNING, REPORTER_OYEZ));
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            releaseEngine();
            onEvent(new GeneralGeeTaskEvent(processGraphGeer.getGeeTask(),
                    RunningState.FAILURE, REPORTER_OYEZ));
            throw new WangeeRuntimeException(String.format(
                    "build oyez engine failed!\n%s",
                    ExceptionUtils.stackTrace2String(t)));
        }
    }

    /**
     * Fills the placeholders devLang, mainCommand, dependencies and uuid in the classpath template
     * programProcess.xml, read as UTF-8, and stores the result as the task's process graph.
     */
    protected void buildProgramGraph(ProcessGraphGeer processGraphGeer)
            throws IOException {
        String graph = InputStreamUtils.readStringFromResource(
                "classpath:programProcess.xml", "utf-8");
        Properties placeholders = new Properties();
        placeholders.put("devLang", processGraphGeer.getDevLang());
        // Properties rejects null values, so a task without a main command or dev language fails
        // here with NullPointerException.
        placeholders.put("mainCommand", processGraphGeer.getMainCommand());
        placeholders.put("dependencies", buildDependencies(
                processGraphGeer.getMainArchive(),
                processGraphGeer.getDependencies()));
        placeholders.put("uuid", UUIDUtils.compressedUUID());
        processGraphGeer.setProcessGraph(PropertyPlaceholder
                .resolvePlaceholders(graph, placeholders));
    }

    /**
     * Joins the jar URLs with commas: the main archive first, then every jar of every group in map
     * order, with group names dropped. Example: main "a.jar" and {"public": ["b.jar"]} give the
     * URL of a.jar, a comma, then the URL of b.jar. A jar listed in two groups appears twice.
     */
    protected String buildDependencies(String mainJar,
            Map<String, Set<String>> dependencies) throws IOException {
        List<String> depSet = new LinkedList<String>();
        URL url = jarGate.getJarURL(mainJar);
        depSet.add(url.toString());
        for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
            URL[] urls = prepareDependencies(entry.getValue());
            for (int i = 0; i < urls.length; i++) {
                depSet.add(urls[i].toString());
            }
        }
        return StringUtils.join(depSet, ',');
    }

    /**
     * Stops the engine, if one exists, and closes the flow node builder, also one left by an engine
     * that failed to build. The engine is nulled and the builder closed even if stop throws, so
     * the source can accept a new task.
     */
    protected void releaseEngine() {
        try {
            if (oyezEngine != null) {
                try {
                    // An unregistration failure is ignored so the engine is still stopped.
                    remoteServiceManager.unregistNamedService(oyezEngineId);
                } catch (ServiceRegistrationException e) {
                }
                oyezEngineId = null;
                oyezEngine.stop();
            }
        } finally {
            oyezEngine = null;
            if (flowNodeBuilder != null) {
                flowNodeBuilder.close();
                flowNodeBuilder = null;
            }
        }
    }

    /**
     * Removes the "public" group from the caller's map and puts its jars on the shared loader's
     * own path. Each remaining group becomes a named component with its own jars. Example:
     * {"public": [x], "opA": [y]} gives a loader on x with component "opA" on y. With no "public"
     * group, the loader starts with no URLs.
     */
    protected FlowNodeBuilder buildFlowNodeBuilder(
            Map<String, Set<String>> dependencies) throws IOException {
        URL[] urls = new URL[0];
        try {
            Set<String> deps = dependencies.remove("public");
            if (deps != null) {
                urls = prepareDependencies(deps);
            }
            IsolatedComponentLoader componentLoader = new IsolatedComponentLoader(
                    urls, ClassLoaderUtils.getDefaultClassLoader(),
                    oyezLetConfiguration.getParentFirstPatterns(),
                    oyezLetConfiguration.getParentFirstExcludePatterns());
            for (Map.Entry<String, Set<String>> entry : dependencies
                    .entrySet()) {
                urls = prepareDependencies(entry.getValue());
                componentLoader.registComponent(entry.getKey(), urls);
            }
            return new FlowNodeBuilder(componentLoader);
        } catch (IOException e) {
            throw new SengeeRuntimeException("Invalid dependency url!", e);
        }
    }

    protected URL[] prepareDependencies(Set<String> dependencies)
            throws IOException {
        // Sized up front and filled in the set's iteration order; an empty set gives an empty
        // array.
        URL[] urls = new URL[dependencies.size()];
        int i = 0;
        for (String dependency : dependencies) {
            urls[i++] = jarGate.getJarURL(dependency);
        }
        return urls;
    }

    protected void onEvent(GeeTaskEvent event) {
        // Events sent before setEventListener is called are dropped.
        if (taskEventListener != null) {
            taskEventListener.onEvent(event);
        }
    }

    @Override
    public void stopTask(String taskId) {
        // Does nothing when no run is live. taskId is not compared, so any id stops the current
        // run, and TERMINATED is sent after the release.
        if (oyezEngine != null) {
            releaseEngine();
            onEvent(new GeneralGeeTaskEvent(processGraphGeer.getGeeTask(),
                    RunningState.TERMINATED, REPORTER_OYEZ));
        }
    }

    protected ProcessGraphGeer getProcessGraphGeer() {
        return processGraphGeer;
    }

    protected OyezProcessEngine getOyezEngine() {
        return oyezEngine;
    }

    public String getOyezEngineId() {
        return oyezEngineId;
    }

    @Override
    public void setEventListener(GeeTaskEventListener geeTaskEventListener) {
        this.taskEventListener = geeTaskEventListener;
    }

    /**
     * Bridges engine callbacks to the ProcessRunningService; track URLs are ignored.
     */
    protected class InnerProcessEngineListener implements ProcessEngineListener {
        @Override
        public void onTrackUrl(String taskId, String trackUrl) {
            // nothing to do
        }

        @Override
        public void onIOFinished(IOAction ioAction) {
            processRunningService.notifyIOFinished(ioAction);
        }

        @Override
        public void onOutputResult(String taskId, String resultPort,
                PlRowSet plRowSet) {
            // Result rows become pretty-printed JSON, then are zipped and sent as bytes under the
            // task id and result port.
            JsonObject jsonObject = RowSetUtils.toJson(plRowSet, true);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(jsonObject);
            byte[] data = ZipUtils.zipObject(json.getBytes());
            processRunningService.notifyProcessResult(taskId, resultPort, data);
        }

        @Override
        public void onOperatorFinished(OperatorTracker operatorTracker) {
            processRunningService.notifyOperatorFinished(operatorTracker);
        }

        @Override
        public void onProcessFinished(GeerResult processResult) {
            // finally makes sure the engine is released and the source freed even if the event
            // listener or the finish notice throws.
            try {
                onEvent(new GeneralGeeTaskEvent(processGraphGeer.getGeeTask(),
                        processResult.getRunningState(), REPORTER_OYEZ));
                processRunningService.notifyProcessFinished(processResult);
            } finally {
                releaseEngine();
            }
        }
    }

}
