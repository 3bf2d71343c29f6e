/*
 * Runs one process graph as a tree of operators on its own thread. The constructor reads the graph
 * from the ProcessGraphGeer, decrypting it when flagged, and sets the tuning values: environment
 * properties first, then geer properties on top. It then prepares the logger, the script and temp
 * directories and the file brokers, and builds the root container operator. start() launches
 * ProcessExecutor, which initializes the operators on first run, indexes them by id with port
 * interceptors, and calls operate() every pollInterval until the root finishes or the run expires.
 * It then sends a GeerResult to the listener and releases resources. InnerEngineContext is handed
 * to every operator and feeds their completion back into the shared started, runningState and
 * errorMessage fields through setProcessEngineState.
 */
package org.gardavan.oyez.engine;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Level;
import org.gardavan.base.io.DuplicatedResourceException;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.flowx.util.FlowMetadataUtils;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.exception.OyezException;
import org.gardavan.oyez.flow.OyezFlowChannelFactory;
import org.gardavan.oyez.interceptor.OyezPortInterceptor;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OyezContainerOperator;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.op.PythonInteractable;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.oyez.op.SaftyRunningMode;
import org.gardavan.oyez.util.EngineContextUtils;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.engine.ProcessEngineListener;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.fs.EngfsUFLBroker;
import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.geer.GeneralGeerResult;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.EmbededEngineOperator;
import org.gardavan.sengee.op.GeneralBankSlipRecord;
import org.gardavan.sengee.op.Operator;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.service.BankSlipService;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.sengee.service.RemoteServiceFinder;
import org.gardavan.sengee.service.ResourceSpaceSettingsService;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.ProcessGraphEncryptor;
import org.gardavan.util.io.FileUtils;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.PathUtils;
import org.gardavan.wangee.job.RunningState;

/**
 * Engine state is shared between the caller's thread (start, stop, trackers) and the engine
 * thread. The volatile flags and the operatorMap lock keep those reads consistent.
 */
public class OyezEngine implements OyezProcessEngine {
    protected String resourceSpace;
    protected ProcessGraphGeer processGraphGeer;
    protected String processGraph;
    /**
     * Defaults to true and is replaced only by the geer's ctx.trackingMode.
     */
    protected boolean trackingMode = true;
    protected SaftyRunningMode safetyRunningMode = SaftyRunningMode.NONE;
    /**
     * A positive oyez.row.batch.size replaces this default, but ctx.rowBatchSize in the geer
     * always wins. When that key is absent, the geer default is the value already held here, so
     * the env value survives.
     */
    protected int rowBatchSize = 100;
    /**
     * Same layering as rowBatchSize: env value first if positive, then ctx.maxResultSize, which
     * falls back to the current value.
     */
    protected int maxResultSize = 1000;
    protected int pollInterval = 100;
    protected Properties envProps;
    /**
     * Taken from oyez.stop.waiting as is, with no unit conversion unlike threadBlockTimeout; it is
     * only exposed through the context getter.
     */
    protected int stopWaitingTimeout = 5000;
    /**
     * Held in milliseconds; both the env and geer sources give seconds, which are multiplied by
     * 1000, so a setting of 30 becomes 30000.
     */
    protected int threadBlockTimeout = 60 * 60 * 1000; // 一个小时
    protected OyezEngineLogger engineLogger;
    /**
     * Checked before the remote finder in lookupService; initializeInnerServices seeds it with the
     * EngineStateService implementation.
     */
    protected transient Map<Class, Object> localServiceCache = new HashMap<Class, Object>();
    protected transient RemoteServiceFinder remoteServiceFinder;
    protected transient SpeedAnalyzer speedAnalyzer = new SpeedAnalyzer();
    /**
     * Created at field initialization so it already exists when the constructor body registers
     * file brokers and builds operators with it.
     */
    protected transient InnerEngineContext engineContext = new InnerEngineContext();
    protected transient FlowNodeBuilder flowNodeBuilder;
    protected transient PythonInteractionContext pythonInteractionContext;
    protected transient ProcessRunningService processRunningService;

    /**
     * Root of the operator tree built from the graph; ProcessExecutor drives only this node and it
     * propagates work to its children.
     */
    protected transient OyezContainerOperator processOperator;

    public OyezContainerOperator getProcessOperator() {
        return processOperator;
    }

    /**
     * Filled on the engine thread by buildOperatorMap and read from other threads, so every access
     * locks on the map itself.
     */
    protected transient Map<String, OyezOperator> operatorMap = new HashMap<String, OyezOperator>();
    /**
     * Set by start and cleared by innerStop, stop's innerStop call and the executor's finally
     * block; isTermination exposes its negation to operators.
     */
    protected volatile boolean started = false;
    /**
     * Starts as RUNNING and only changes through setProcessEngineState, which lets a recorded
     * abnormal finish be replaced by FAILURE alone.
     */
    protected volatile RunningState runningState = RunningState.RUNNING;
    /**
     * Keeps the first non-null message passed to setProcessEngineState; later messages are
     * dropped.
     */
    protected String errorMessage;
    /**
     * Absolute epoch millis after which the run counts as timed out; 0 means no limit.
     */
    protected long runningExpiration = 0;
    /**
     * Budget used by reportErrorAndRun: 0 stops on the first error, a negative value ignores
     * errors without limit, a positive value is counted down. Env can only set positive values,
     * but ctx.errIgnoreTimes may set any integer.
     */
    protected int errorIgnoreTimes = 0;
    protected File tempDir;
    protected BankSlipService bankSlipService;
    protected transient ProcessEngineListener processEngineListener;
    protected transient Thread processThread;
    protected transient JarGate jarGate;

    public OyezEngine(Properties envProperties, FlowNodeBuilder flowNodeBuilder,
                      RemoteServiceFinder remoteServiceFinder,
                      PythonInteractionContext pythonInteractionContext,
                      ProcessGraphGeer processGraphGeer, JarGate jarGate)
            throws OyezException {
        Validate.notNull(envProperties, "envProperties is null!");
        Validate.notNull(flowNodeBuilder, "flowNodeBuilder is null!");
        Validate.notNull(pythonInteractionContext,
                "pythonInteractionContext is null!");
        Validate.notNull(remoteServiceFinder, "remoteServiceFinder is null!");
        Validate.notNull(processGraphGeer, "processGraphGeer is null!");
        this.jarGate = jarGate;
        this.processGraphGeer = processGraphGeer;
        this.flowNodeBuilder = flowNodeBuilder;
        this.pythonInteractionContext = pythonInteractionContext;
        this.remoteServiceFinder = remoteServiceFinder;
        // processGraph must be set here because buildOperators parses it at the end of the
        // constructor.
        if (processGraphGeer.isEncrypt()) {
            processGraph = ProcessGraphEncryptor.decrypt(processGraphGeer
                    .getProcessGraph());
        } else {
            processGraph = processGraphGeer.getProcessGraph();
        }
        // Order matters: geer values overwrite env values; the logger must exist before
        // buildOperators logs through engineContext; tempDir must exist before initializeEngFs
        // roots the local broker there.
        initializeInnerServices();
        initializeParametersFromEnv(envProperties);
        initializeParameterFromGeer(processGraphGeer);
        initializeEngineLogger(envProperties);
        initializeScriptDir();
        initializeTempDir();
        initializeEngFs();
        buildOperators();
    }

    protected void initializeInnerServices() {
        // add EngineStateService
        localServiceCache.put(EngineStateService.class,
                new InnerEngineStateService());
        // Whatever the finder returns is kept; reportBankSlip skips recording when this is null.
        bankSlipService = remoteServiceFinder
                .lookupService(BankSlipService.class);
    }

    protected void initializeParametersFromEnv(Properties properties) {
        // Values are cast to Integer, so these keys must hold Integer objects; a String value
        // fails with ClassCastException. Missing, zero or negative values keep the defaults.
        Integer value = (Integer) properties.get("oyez.poll.interval");
        if (value != null && value > 0) {
            pollInterval = value;
        }
        value = (Integer) properties.get("oyez.stop.waiting");
        if (value != null && value > 0) {
            stopWaitingTimeout = value;
        }
        value = (Integer) properties.get("oyez.thread.block");
        if (value != null && value > 0) {
            // Seconds to millis, e.g. 3600 gives 3600000.
            threadBlockTimeout = value * 1000;
        }
        value = (Integer) properties.get("oyez.row.batch.size");
        if (value != null && value > 0) {
            rowBatchSize = value;
        }
        value = (Integer) properties.get("oyez.max.result.size");
        if (value != null && value > 0) {
            maxResultSize = value;
        }

        value = (Integer) properties.get("oyez.error.ignore.times");
        if (value != null && value > 0) {
            errorIgnoreTimes = value;
        }

        // Kept so operators can read other keys through getEnvProperty and getEnvProps.
        envProps = properties;
    }

    protected void initializeParameterFromGeer(
            ProcessGraphGeer processGraphGeer) {
        // Stays null unless the geer names a resource space; lookupService wraps SettingsService
        // only when it is set.
        resourceSpace = processGraphGeer.getProperty("ctx.resourceSpace", null);
        String prop = processGraphGeer.getProperty("ctx.trackingMode", "true");
        trackingMode = DataTypeUtils.booleanValue(prop);
        prop = processGraphGeer.getProperty("ctx.saftyMode",
                SaftyRunningMode.NONE.name());
        // Enum valueOf throws IllegalArgumentException for a name that is not a SaftyRunningMode
        // constant, which aborts construction.
        safetyRunningMode = SaftyRunningMode.valueOf(prop);
        // Passing the current value as default means a missing key keeps the env-derived number:
        // env 200 and no ctx.rowBatchSize gives 200.
        prop = processGraphGeer.getProperty("ctx.rowBatchSize",
                String.valueOf(rowBatchSize));
        rowBatchSize = DataTypeUtils.intValue(prop);
        prop = processGraphGeer.getProperty("ctx.maxResultSize",
                String.valueOf(maxResultSize));
        maxResultSize = DataTypeUtils.intValue(prop);
        // The default of -1 fails the positive check, so a missing key leaves threadBlockTimeout
        // as is; "120" becomes 120000.
        prop = processGraphGeer.getProperty("ctx.threadBlockTimeout", "-1");
        int timeout = DataTypeUtils.intValue(prop);
        if (timeout > 0) {
            threadBlockTimeout = timeout * 1000;
        }
        // Unlike the env path, any parsed integer is accepted here, including 0 and negatives.
        prop = processGraphGeer.getProperty("ctx.errIgnoreTimes",
                String.valueOf(errorIgnoreTimes));
        errorIgnoreTimes = DataTypeUtils.intValue(prop);
    }

    protected void initializeScriptDir() {
        // Fixed path relative to the working directory, shared by every engine in the process
        // rather than per task; getScriptPath and writeOutScript use the same prefix.
        File scriptDir = new File("./oyezscript/");
        if (!scriptDir.exists()) {
            scriptDir.mkdirs();
        }
        // java.io deletes a directory at JVM exit only if it is empty by then.
        scriptDir.deleteOnExit();
    }

    protected void initializeTempDir() {
        // Per-task directory under ./oyeztemp named by the task id; it backs the lfs broker and
        // getTempPath.
        String tempPath = String.format("%s/%s", "./oyeztemp/", processGraphGeer.getTaskId());
        tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    /**
     * Nulling the field makes repeated stop calls skip the delete.
     */
    protected void destroyTempDir() {
        if (tempDir == null) {
            return;
        }
        FileUtils.deleteDir(tempDir);
        tempDir = null;
    }

    protected void initializeEngineLogger(Properties properties)
            throws OyezException {
        String logPath = properties.getProperty("oyez.log.path");
        if (logPath == null) {
            logPath = "./oyezlog/";
        } else {
            // A trailing slash is added so the path is treated as a directory when the file name
            // is joined to it, e.g. "/var/oyez" becomes "/var/oyez/".
            if (logPath.charAt(logPath.length() - 1) != '/') {
                logPath = logPath + '/';
            }
        }
        File logDir = new File(logPath);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        String fileName = processGraphGeer.getTaskId() + ".log";
        String t = properties.getProperty("engine.log.level");
        Level level = null;
        // Without engine.log.level the level stays null and is passed to the logger as such.
        if (t != null) {
            level = Level.toLevel(t);
        }
        engineLogger = new OyezEngineLogger(PathUtils.applyRelativePath(logPath,
                fileName), level);
    }

    protected void destroyEngineLogger() {
        try {
            // Close failures are only printed, so the finally block in ProcessExecutor continues
            // to release the closeables.
            engineLogger.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void initializeEngFs() {
        // 先注册engfs:
        EngfsUFLBroker engfsUFLBroker = new EngfsUFLBroker(
                "engfs://oyez", "/", null);
        EngineContextUtils.addFileBroker(engineContext, engfsUFLBroker);
        // 再注册本地文件系统：
        LocalUFLBroker localUFLBroker = new LocalUFLBroker("lfs://oyez",
                tempDir.getPath(), null);
        EngineContextUtils.addFileBroker(engineContext, localUFLBroker);
    }

    /**
     * 根据流程图构造算子体系
     *
     * @throws OyezException
     */
    protected void buildOperators() throws OyezException {
        // Types and arguments are given to the builder together, so the two arrays must match
        // position by position.
        Class[] parameterTypes = new Class[]{FlowNodeMetadata.class,
                FlowNode.class, EngineContext.class};
        try {
            FlowNodeMetadata flowNodeMetadata = FlowMetadataUtils
                    .loadFlowNodeMetadataFromString(processGraph);
            // The FlowNode slot is null for the root, which has no enclosing node.
            Object[] parameters = new Object[]{flowNodeMetadata, null,
                    engineContext};
            // The cast requires the graph's root to be a container operator; a ClassCastException
            // or any build failure is wrapped in OyezException.
            processOperator = (OyezContainerOperator) flowNodeBuilder
                    .buildFlowNode(parameterTypes, parameters);
            engineContext.log(processOperator.getAlias(), Level.INFO,
                    "Initialize operators", null);
        } catch (Exception e) {
            throw new OyezException(e);
        }
    }

    /**
     * 建立流程图id和算子的对应表
     *
     * @param operator
     */
    protected void buildOperatorMap(OyezOperator operator) {
        // Interceptors are attached to every port of every operator reached, before it is
        // registered.
        injectPortInterceptor(operator.getInputPorts());
        injectPortInterceptor(operator.getOutputPorts());
        synchronized (operatorMap) {
            operatorMap.put(operator.getId(), operator);
        }
        // Embedded engine operators are registered, but their children are not walked or
        // intercepted here.
        if (operator instanceof EmbededEngineOperator) {
            return;
        }
        if (operator.getChildren().size() == 0) {
            return;
        }
        for (FlowNode flowNode : operator.getChildren()) {
            buildOperatorMap((OyezOperator) flowNode);
        }
    }

    /**
     * Input ports get calcCached set to true and output ports false; the context is passed so
     * interceptors can report through it.
     */
    protected void injectPortInterceptor(Set<FlowPort> flowPorts) {
        for (FlowPort flowPort : flowPorts) {
            boolean calcCached = true;
            if (flowPort instanceof OutputPort) {
                calcCached = false;
            }
            OyezPortInterceptor portInterceptor = new OyezPortInterceptor(
                    flowPort, calcCached, this.engineContext);
            flowPort.addInterceptor(portInterceptor);
        }
    }

    public OperatorTracker getOperatorTrackerById(String operatorId) {
        OyezOperator operator;
        synchronized (operatorMap) {
            operator = operatorMap.get(operatorId);
        }
        // The lookup result is used directly, so the id must belong to an operator already
        // registered by buildOperatorMap.
        return operator.getOperatorTracker();
    }

    public List<OperatorTracker> getOperatorTrackers() {
        // The list is filled under the lock, so callers can iterate it without holding
        // operatorMap.
        List<OperatorTracker> operatorTrackers = new LinkedList<OperatorTracker>();
        synchronized (operatorMap) {
            for (OyezOperator operator : operatorMap.values()) {
                operatorTrackers.add(operator.getOperatorTracker());
            }
        }
        return operatorTrackers;
    }

    public String getTaskId() {
        return processGraphGeer.getTaskId();
    }

    public RunningState getRunningState() {
        return runningState;
    }

    public SaftyRunningMode getRunningMode() {
        return safetyRunningMode;
    }

    public void setProcessRunningService(ProcessRunningService processRunningService) {
        this.processRunningService = processRunningService;
    }

    public void setProcessEngineListener(
            ProcessEngineListener processEngineListener) {
        Validate.notNull(processEngineListener,
                "processEngineListener is null!");
        this.processEngineListener = processEngineListener;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Synchronized and a no-op while started, so a second call cannot spawn another thread.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        if (processGraphGeer.getMaxExpectedRuntime() > 0) {
            // The deadline is fixed at start time: a max expected runtime of 60000 started at T
            // expires at T+60000.
            runningExpiration = System.currentTimeMillis() + processGraphGeer.getMaxExpectedRuntime();
        }
        processThread = new Thread(new ProcessExecutor(), String.format("engine-%s", processGraphGeer.getTaskId()));
        // Set before the thread starts so isTermination reads false as soon as operators run.
        started = true;
        processThread.start();
    }

    protected boolean isRunningTimeout() {
        if (runningExpiration == 0) {
            return false;
        }
        if (System.currentTimeMillis() > runningExpiration) {
            return true;
        }
        return false;
    }

    /**
     * The executor loop does not test started itself; operators see the stop through
     * isTermination. The temp directory is deleted even if the engine never started.
     */
    public synchronized void stop() {
        if (started) {
            innerStop();
            setProcessEngineState(RunningState.TERMINATED, null);
        }
        destroyTempDir();
    }

    /**
     * Synchronized because operator callbacks and the executor both report states. FAILURE always
     * replaces the current state; any other state applies only while no abnormal finish has been
     * recorded.
     */
    protected synchronized void setProcessEngineState(RunningState runningState, String errorMessage) {
        if (errorMessage != null && this.errorMessage == null) {
            this.errorMessage = errorMessage;
        }
        if (runningState == RunningState.FAILURE ||
                !RunningState.isAbnormalFinishState(this.runningState)) {
            this.runningState = runningState;
        }
    }

    /**
     * Only clears the flag; it neither interrupts the thread nor touches runningState.
     */
    protected void innerStop() {
        started = false;
    }

    protected String formatLog(String loggerName, String message) {
        if (loggerName == null) {
            loggerName = "";
        }
        if (message == null) {
            message = "";
        }
        // Produces "[name] message", e.g. "[Reader] done"; null parts become empty strings.
        return String.format("[%s] %s", loggerName, message);
    }

    class ProcessExecutor implements Runnable {

        public void run() {
            // Operators may load classes through the thread's context class loader, so it is set
            // to the loader that defined the root operator's class.
            Thread.currentThread().setContextClassLoader(processOperator.getClass().getClassLoader());
            try {
                // An empty map means the operators have not been initialized yet, so
                // initialization and indexing happen only on the first run.
                if (operatorMap.size() == 0) {
                    processOperator.initialize();
                    buildOperatorMap(processOperator);
                }
                // Each pass lets the root do one round of work, then sleeps pollInterval millis;
                // the loop ends when the root reports finished or the deadline passes.
                while (!processOperator.isFinished() &&
                        !isRunningTimeout()) {
                    processOperator.operate();
                    Thread.sleep(pollInterval);
                }
                // Checked again to tell a timeout exit from a normal finish; a root that finished
                // just after the deadline is still treated as timed out.
                if (isRunningTimeout()) {
                    processOperator.timeoutTerminate();
                    setProcessEngineState(RunningState.TIMEOUT, null);
                } else {
                    // The root tracker's state becomes the engine state, subject to the override
                    // rules in setProcessEngineState.
                    setProcessEngineState(processOperator.getOperatorTracker().getState(), null);
                }
            } catch (Throwable t) {
                // Interruptions are not logged as errors but still mark the run FAILURE with the
                // stack trace as message.
                if (!(t instanceof OperationInterruptionException)) {
                    engineContext.log(ProcessExecutor.class.getSimpleName(), Level.ERROR, t.getMessage(), t);
                }
                setProcessEngineState(RunningState.FAILURE, ExceptionUtils.stackTrace2String(t));
            } finally {
                // Order matters: the final log line and readLog in buildGeerResult run before the
                // logger is closed, and operators are destroyed before the closeables they
                // registered are closed.
                engineContext.log(processOperator.getAlias(), Level.INFO,
                        String.format("Finally finished process, state:%s", runningState), null);
                if (processEngineListener != null) {
                    processEngineListener.onProcessFinished(buildGeerResult());
                }
                processOperator.destroy();
                destroyEngineLogger();
                engineContext.destroyCloseables();

                // Cleared last so isTermination stays false until all cleanup has run.
                started = false;
            }
        }
    }

    protected GeerResult buildGeerResult() {
        GeneralGeerResult geerResult = new GeneralGeerResult(
                processGraphGeer.getTaskId());
        geerResult.setEndTime(new Date());
        geerResult.setRunningState(runningState);
        geerResult.setErrorMessage(errorMessage);
        // The whole log file is attached to the result.
        geerResult.setLog(readLog());
        return geerResult;
    }

    protected byte[] readLog() {
        byte[] log = null;
        File file = new File(engineLogger.getLogFileName());
        try {
            // Reads the entire log file into memory; a read failure returns a fixed message
            // encoded with the platform charset instead of failing.
            log = org.apache.commons.io.FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            log = "Read log file failed!".getBytes();
        }
        return log;
    }

    /**
     * One instance, created with the engine, serves every operator. It reads and updates the outer
     * engine's fields directly.
     */
    class InnerEngineContext extends GeneralFlowContext implements
            EngineContext, NativeEngineContext {
        /**
         * Namespace to key to value; methods that take a key map a null namespace to the job id.
         */
        protected Map<String, Map<String, Object>> contextProperties = new HashMap<String, Map<String, Object>>();
        /**
         * As a set, the same object registered twice is closed only once.
         */
        protected Set<Closeable> closeableSet = new HashSet<Closeable>();

        public InnerEngineContext() {
            setFlowChannelFactory(new OyezFlowChannelFactory());
        }

        public ProcessRunningService getProcessRunningService() {
            return processRunningService;
        }

        public OyezEngineLogger getOyezEngineLogger() {
            return engineLogger;
        }

        public Map<String, String> getProcessGraphGeerProperties() {
            // Returns a copy, so callers cannot change the geer's properties through it.
            return new HashMap<String, String>(processGraphGeer.getProperties());
        }

        public String getJobId() {
            return processGraphGeer.getJobId();
        }

        @Override
        public String getTaskId() {
            return processGraphGeer.getTaskId();
        }

        @Override
        public String getProcessGraphId() {
            return processGraphGeer.getProcessGraphId();
        }

        public String getOwner() {
            return processGraphGeer.getOwner();
        }

        public String getResourceSpace() {
            return resourceSpace;
        }

        public Object getEnvProperty(String key) {
            // Properties.getProperty returns null for non-String values, so Integer entries such
            // as oyez.poll.interval read as null here.
            return envProps.getProperty(key);
        }

        /**
         * Null key returns null; a missing namespace or key also returns null, the same as a
         * stored null.
         */
        public Object getProperty(String namespace, String key) {
            if (key == null) {
                return null;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> propMap = contextProperties.get(namespace);
                if (propMap != null) {
                    return propMap.get(key);
                }
            }
            return null;
        }

        /**
         * Put-if-absent under one lock: an existing key returns its stored value, even null,
         * without overwriting; otherwise value is stored and returned.
         */
        public Object getAndSetProperty(String namespace, String key,
                                        Object value) {
            if (key == null) {
                return null;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> propMap = contextProperties.get(namespace);
                if (propMap == null) {
                    propMap = new HashMap<String, Object>();
                    contextProperties.put(namespace, propMap);
                }
                if (propMap.containsKey(key)) {
                    return propMap.get(key);
                }
                propMap.put(key, value);
                return value;
            }
        }

        /**
         * Rejects a key only when its current value is non-null, so a key holding null can be
         * filled in.
         */
        public void addProperty(String namespace, String key, Object value) {
            if (key == null) {
                return;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> propMap = contextProperties.get(namespace);
                if (propMap == null) {
                    propMap = new HashMap<String, Object>();
                    contextProperties.put(namespace, propMap);
                }
                if (propMap.get(key) != null) {
                    throw new DuplicatedResourceException(String.format(
                            "The key '%s' has been existed!", key));
                }
                propMap.put(key, value);
            }
        }

        /**
         * Unconditional overwrite, creating the namespace map on first use.
         */
        public void setProperty(String namespace, String key, Object value) {
            if (key == null) {
                return;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> propMap = contextProperties.get(namespace);
                if (propMap == null) {
                    propMap = new HashMap<String, Object>();
                    contextProperties.put(namespace, propMap);
                }

                propMap.put(key, value);
            }
        }

        /**
         * Returns the removed value, or null when the namespace or key is missing.
         */
        public Object removeProperty(String namespace, String key) {
            if (key == null) {
                return null;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> propMap = contextProperties.get(namespace);
                if (propMap == null) {
                    return null;
                }
                return propMap.remove(key);
            }
        }


        /**
         * A null namespace returns null. Otherwise the result is a shallow copy, so changing it
         * does not touch the stored map.
         */
        public Map<String, Object> getProperties(String namespace) {
            if (namespace == null) {
                return null;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                Map<String, Object> props = contextProperties.get(namespace);
                if (props != null) {
                    return new HashMap<String, Object>(props);
                }
            }
            return null;
        }

        /**
         * Drops the whole namespace map; a null namespace does nothing.
         */
        public void clearProperties(String namespace) {
            if (namespace == null) {
                return;
            }
            if (namespace == null) {
                namespace = getJobId();
            }
            synchronized (contextProperties) {
                contextProperties.remove(namespace);
            }
        }


        /**
         * Operators cannot stop the engine through this call; they use onFinished with a FAILURE
         * state, and callers use stop().
         */
        public void terminate() {
            throw new UnsupportedOperationException();
        }

        public void timeoutTerminate() {
            throw new UnsupportedOperationException();
        }

        public boolean isTermination() {
            // True after stop, after a failing operator triggers innerStop, or once the executor
            // has finished.
            return !started;
        }

        public int getPythonServerPort() {
            return pythonInteractionContext.getPythonServerPort();
        }

        public void registPythonInteractor(String operatorId,
                                           PythonInteractable pythonInteractor) {
            pythonInteractionContext.registPythonInteractor(operatorId,
                    pythonInteractor);
        }

        public void unregistPythonInteractor(String operatorId) {
            pythonInteractionContext.unregistPythonInteractor(operatorId);
        }

        /**
         * A failing operator clears started so the others see termination. The root then gets the
         * tracker, then the listener, and finally the tracker's state and message are merged into
         * the engine state.
         */
        public void onFinished(OperatorTracker operatorTracker) {
            Validate.notNull(operatorTracker, "operatorTracker is null!");
            if (operatorTracker.getState() == RunningState.FAILURE) {
                innerStop();
            }
            processOperator.onChildFinished(operatorTracker);
            if (processEngineListener != null) {
                processEngineListener.onOperatorFinished(operatorTracker);
            }
            setProcessEngineState(operatorTracker.getState(), operatorTracker.getErrorMessage());
        }

        public void reportIOAction(Operator operator, IOAction ioAction) {
            if (processEngineListener != null) {
                processEngineListener.onIOFinished(ioAction);
            }
        }

        public void reportResult(String resultPort, PlRowSet rowSet) {
            if (processEngineListener != null) {
                processEngineListener.onOutputResult(getTaskId(), resultPort, rowSet);
            }
        }

        /**
         * Logs the failing data, cut to 4096 characters, then spends the budget: with
         * errorIgnoreTimes 2, the first two calls return true and bring it to 0, and the third
         * returns false.
         */
        public boolean reportErrorAndRun(String operatorId, String operatorAlias,
                                         String data, Throwable exception) {
            if (data.length() > 4096) {
                data = data.substring(0, 4096);
            }
            String message = String.format("###\r\n[%s(%s)]: %s \r\n###",
                    operatorId, operatorAlias, data);
            engineLogger.warn(message, exception);
            if (errorIgnoreTimes == 0) {
                return false;
            }
            if (errorIgnoreTimes < 0) {
                return true;
            }
            errorIgnoreTimes--;
            return true;
        }

        /**
         * 注册closeable对象，在引擎结束之前关闭
         *
         * @param resource
         */
        public void registCloseable(Closeable resource) {
            // Null resources are ignored.
            if (resource == null) {
                return;
            }
            closeableSet.add(resource);
        }

        /**
         * Each close failure is ignored so the remaining resources still get closed.
         */
        public void destroyCloseables() {
            for (Closeable closeable : closeableSet) {
                try {
                    closeable.close();
                } catch (Throwable t) {

                }
            }
        }

        public void reportBankSlip(String operatorId, String accountId,
                                   String account, BigDecimal amount, String unit) {
            // Job and task ids come from the geer and the operator id is recorded as consumer;
            // without a BankSlipService the record is built but not sent.
            GeneralBankSlipRecord bankSlipRecord = new GeneralBankSlipRecord();
            bankSlipRecord.setTime(new Date());
            bankSlipRecord.setJobId(getJobId());
            bankSlipRecord.setTaskId(getTaskId());
            bankSlipRecord.setConsumer(operatorId);
            bankSlipRecord.setAccountId(accountId);
            bankSlipRecord.setAccount(account);
            bankSlipRecord.setAmount(amount);
            bankSlipRecord.setUnit(unit);
            if (bankSlipService != null) {
                bankSlipService.recordBankSlip(bankSlipRecord);
            }
        }

        public int getRowBatchSize() {
            return rowBatchSize;
        }

        public int getMaxResultSize() {
            return maxResultSize;
        }

        public int getStopWaitingTimeout() {
            return stopWaitingTimeout;
        }

        public int getThreadBlockTimeout() {
            return threadBlockTimeout;
        }

        public int getErrorIgnoreTimes() {
            return errorIgnoreTimes;
        }

        public int getPollInterval() {
            return pollInterval;
        }

        public boolean isTrackingMode() {
            return trackingMode;
        }

        /**
         * The name must be non-empty. TRACE through ERROR map to matching logger calls; any other
         * level, including null, ALL or OFF, is logged as fatal.
         */
        public void log(String name, Level level, Object message, Throwable t) {
            if (message == null) {
                message = "";
            }
            Validate.notEmpty(name, "name is empty!");
            if (level == Level.TRACE) {
                engineLogger.trace(formatLog(name, message.toString()), t);
            } else if (level == Level.DEBUG) {
                engineLogger.debug(formatLog(name, message.toString()), t);
            } else if (level == Level.INFO) {
                engineLogger.info(formatLog(name, message.toString()), t);
            } else if (level == Level.WARN) {
                engineLogger.warn(formatLog(name, message.toString()), t);
            } else if (level == Level.ERROR) {
                engineLogger.error(formatLog(name, message.toString()), t);
            } else {
                engineLogger.fatal(formatLog(name, message.toString()), t);
            }
        }

        public SaftyRunningMode getRunningMode() {
            return safetyRunningMode;
        }

        /**
         * Port rates feed the SpeedAnalyzer, which derives the value returned by getInputLimit.
         */
        public void reportInputRate(String portId, double rate) {
            speedAnalyzer.reportInputRate(portId, rate);
        }

        public void reportOutputRate(String portId, double rate) {
            speedAnalyzer.reportOutputRate(portId, rate);
        }

        public int getInputLimit() {
            return speedAnalyzer.getInputLimit();
        }

        /**
         * Snapshots are read on demand through InnerEngineStateService.snapshot instead.
         */
        public void onSnapshot(OperatorSnapshot operatorSnapshot) {

        }

        public RunningState getRunningState() {
            return runningState;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getTempPath() {
            return tempDir.getPath();
        }

        public String getScriptPath(String scriptName) {
            // Returns the relative path only when the file already exists in ./oyezscript/,
            // otherwise null.
            String fileName = String
                    .format("%s%s", "./oyezscript/", scriptName);
            File scriptFile = new File(fileName);
            if (scriptFile.exists()) {
                return fileName;
            } else {
                return null;
            }
        }

        /**
         * Writes or overwrites the named file under ./oyezscript/ and returns its relative path.
         * Both streams are closed whatever happens; IO errors are rethrown as
         * OperationRuntimeException.
         */
        public String writeOutScript(String scriptName, InputStream scriptStream) {
            String fileName = String
                    .format("%s%s", "./oyezscript/", scriptName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                InputStreamUtils.copyStream(scriptStream, fos);
                return fileName;
            } catch (IOException e) {
                throw new OperationRuntimeException(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
                if (scriptStream != null) {
                    try {
                        scriptStream.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        @Override
        public <T> T lookupService(Class<?> aClass) {
            // Local services win over remote ones, so EngineStateService always resolves to this
            // engine's implementation.
            Object o = localServiceCache.get(aClass);
            if (o != null) {
                return (T) o;
            }
            o = remoteServiceFinder.lookupService(aClass);
            // With a resource space set, each SettingsService lookup returns a new wrapper bound
            // to that space; the wrapper is not cached.
            if (aClass == SettingsService.class &&
                    resourceSpace != null) {
                return (T) new ResourceSpaceSettingsService(resourceSpace, (SettingsService) o);
            }
            return (T) o;
        }

        public <T> T lookupNamedService(String serviceName) {
            return (T) remoteServiceFinder.lookupNamedService(serviceName);
        }

        @Override
        public <T> T delegate(Object callbackObject, Class<?> delegatedClass) {
            return remoteServiceFinder.delegate(callbackObject, delegatedClass);
        }

        @Override
        public <T> T undelegate(Object delegateObject) {
            return remoteServiceFinder.undelegate(delegateObject);
        }

        @Override
        public JarGate getJarGate() {
            return jarGate;
        }

        public RemoteServiceFinder getRemoteServiceFinder() {
            return remoteServiceFinder;
        }

        public Properties getEnvProps() {
            return envProps;
        }

        public String getJobType() {
            return processGraphGeer.getJobType();
        }

    }

    /**
     * Gives callers, through lookupService, a point-in-time view of every registered operator.
     */
    protected class InnerEngineStateService implements EngineStateService {

        public Map<String, OperatorSnapshot> snapshot() {
            // Built under the operatorMap lock, so the snapshots form one consistent pass; the map
            // starts empty until the executor has indexed the operators.
            Map<String, OperatorSnapshot> operatorSnapshotMap = new HashMap<String, OperatorSnapshot>();
            synchronized (operatorMap) {
                for (Map.Entry<String, OyezOperator> entry : operatorMap
                        .entrySet()) {
                    operatorSnapshotMap.put(entry.getKey(), entry.getValue()
                            .getOperatorSnapshot());
                }
            }
            return operatorSnapshotMap;
        }

    }

}
