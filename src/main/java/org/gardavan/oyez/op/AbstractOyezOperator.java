/*
 * Base class for flow operators that pass row sets between ports and report on their own progress.
 * The constructor builds a tracker and a snapshot. Initialization runs an optional environment
 * script, copies dictionary files and wires the trigger ports. operate() then calls the subclass's
 * innerOperate in a loop while input is ready and the triggers allow it. Trigger rows arriving on
 * triggerIn are seen by TriggerMonitor, which activates the shared CompositeTrigger that isTrigged
 * and operate consult. operate, terminate, timeoutTerminate and finishOnce finish the operator
 * only under the terminated lock and while finished is false, which also flushes any IO action
 * still held in cachedIOAction.
 */
package org.gardavan.oyez.op;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Level;
import org.gardavan.algox.hash.Murmur3;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.AbstractFlowDataInterceptor;
import org.gardavan.flowx.node.AbstractFlowNode;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.footstone.shell.ShellHelper;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.trigger.CompositeTrigger;
import org.gardavan.oyez.trigger.OperationTrigger;
import org.gardavan.oyez.trigger.OperationTriggerFactory;
import org.gardavan.oyez.trigger.OperationTriggerUtils;
import org.gardavan.oyez.util.OperatorSnapshotUtils;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.GeneralIOAction;
import org.gardavan.sengee.io.GeneralIOEntity;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.io.IOEntity;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.GeneralOperatorSnapshot;
import org.gardavan.sengee.op.GeneralOperatorTracker;
import org.gardavan.sengee.op.GeneralPortTracker;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.OutputStreamMonitor;
import org.gardavan.util.io.PathUtils;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractOyezOperator extends AbstractFlowNode<PlRowSet>
		implements OyezOperator {

	/**
	 * Extra ports that the base lookup does not return; getPortByName falls back to them, and the
	 * constructor gives both the "/trigger" data type.
	 */
	protected OyezInputPort triggerIn = new OyezInputPort("triggerIn", this);

	protected OyezOutputPort triggerOut = new OyezOutputPort("triggerOut", this);

	/**
	 * Holds one trigger per operator connected into triggerIn, added in initializeTriggerPorts and
	 * activated by TriggerMonitor as trigger rows arrive.
	 */
	protected CompositeTrigger compositeTrigger = new CompositeTrigger();

	protected GeneralOperatorTracker operatorTracker;

	protected GeneralOperatorSnapshot operatorSnapshot;

	/**
	 * Started and then suspended right after the ports are initialized, resumed at each working
	 * call of operate, suspended again while input remains, and stopped in finishOperate, so its
	 * time counts only working periods.
	 */
	protected StopWatch stopWatch = new StopWatch();

	/**
	 * Volatile because terminate and timeoutTerminate may set it from another thread while operate
	 * reads it.
	 */
	protected volatile boolean finished = false;

	/**
	 * True only while operate's loop runs; downstream operators read it through isOperating.
	 */
	protected volatile boolean operating = false;

	protected boolean firstWorking = false;

	protected volatile boolean inputLocked = false;

	/**
	 * The pending IO action for the partition stream being reported; it is sent when a different
	 * stream is reported or when flushIOAction runs.
	 */
	protected IOAction cachedIOAction;

	protected Object inputLock = new Object();

	/**
	 * Lock shared by every finishing path, so finishOperate runs once even when operate and
	 * terminate race.
	 */
	protected Object terminated = new Object();

	protected InnerOutputListener outputListener = new InnerOutputListener();

	/**
	 * Resource names, each optionally prefixed up to a ':', copied into the dict cache directory
	 * during initialization; null means none.
	 */
	protected String[] dictResources;

	/**
	 * When null, a failure inside operate is rethrown, and reportErrorAndRun hands the error to
	 * the engine context instead.
	 */
	protected OperatorExceptionHandler exceptionHandler = null;

	public AbstractOyezOperator(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		triggerIn.setFlowDataType("/trigger");
		triggerOut.setFlowDataType("/trigger");

		Validate.notNull(engineContext, "engineContext is null!");
		OpParameterHelper.stripOffTabParameter(parameters);

		// Creates one port tracker for each input and output port that exists at this point; the
		// task id comes from getEngineContext, which casts flowContext.
		buildOperatorTracker();
		operatorSnapshot = new GeneralOperatorSnapshot(engineContext.getTaskId(), id);
	}

	public EngineContext getEngineContext() {
		// Throws ClassCastException if the flow context is not an EngineContext.
		return (EngineContext) flowContext;
	}

	protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
		return new OyezInputPort(portMetadata, this);
	}

	protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
		return new OyezOutputPort(portMetadata, this);
	}

	@Override
	public FlowPort getPortByName(String name) {
		// The base lookup runs first, so a regular port with the same name as a trigger port takes
		// precedence.
		FlowPort flowPort = super.getPortByName(name);
		if (flowPort != null) {
			return flowPort;
		}
		if (name.equals(triggerIn.getName())) {
			return triggerIn;
		}
		if (name.equals(triggerOut.getName())) {
			return triggerOut;
		}
		return null;
	}

	protected void buildOperatorTracker() {
		String parentId = null;
		if (parent != null) {
			parentId = parent.getId();
		}
		operatorTracker = new GeneralOperatorTracker(getEngineContext().getTaskId(),
				id, parentId);
		operatorTracker.setOperatorAlias(alias);

		setPortTrackers(inputPorts);
		setPortTrackers(outputPorts);
	}

	protected void setPortTrackers(Set<FlowPort> ports) {
		for (FlowPort<PlRowSet> port : ports) {
			GeneralPortTracker tracker = new GeneralPortTracker(port.getName());
			operatorTracker.getPortTrackers().add(tracker);
		}
	}

	@Override
	public synchronized void initialize() {
		super.initialize();
		getEngineContext().log(
				alias,
				Level.INFO,
				String.format("Operator '%s:%s' initialized!", getId(),
						getAlias()), null);
	}

	/**
	 * The order matters: presetAttributes runs before initializeDictResources, so dictResources
	 * must be assigned by then; the trigger ports are wired after the attributes are set.
	 */
	protected void innerInitialize() {
		if (!checkEnvironment()) {
			initializeEnvironment();
		}
		presetAttributes(parameters);
		initializeTriggerPorts();
		initializeDictResources();
	}

	/**
	 * The default of true means initializeEnvironment runs only in a subclass that overrides this
	 * method to return false.
	 */
	protected boolean checkEnvironment() {
		return true;
	}

	/**
	 * The script is looked up by the class's simple name under op/env; a missing resource raises
	 * FileNotFoundException and is treated as meaning no setup is needed.
	 */
	protected void initializeEnvironment() {
		String shellScript = ShellHelper.getShellScriptName(this.getClass()
				.getSimpleName());
		String scriptName = String.format("%s/%s", "op/env", shellScript);
		try {
			InputStream inputStream = InputStreamUtils
					.readInputStreamFromResource(scriptName, this.getClass()
							.getClassLoader());
			// The script is written to the temp path without renaming, so the shell runs a real
			// file with the plain script name.
			scriptName = store2Temp(scriptName, inputStream, false);
			getEngineContext().log(alias, Level.INFO, "Start initialize environment!", null);
			Process process = buildProcess(scriptName, outputListener);
			waitProcess(process);
			getEngineContext().log(alias, Level.INFO, "Environment initialized successful!", null);
		} catch (FileNotFoundException fnfe) {
			// 文件不存在表明无需初始化运行环境，因此忽略。
		} catch (Exception e) {
			throw new OperationRuntimeException("Initialize environment failed!",
					e);
		}
	}

	/**
	 * Both stdout and stderr are drained by monitor threads into the listener; an undrained pipe
	 * can fill up and block the child process.
	 */
	protected Process buildProcess(String command,
			OutputStreamMonitor.OutputListener outputListener)
			throws IOException {
		Process process = ShellHelper.execShellScript(command, null);
		OutputStreamMonitor outputStreamMonitor = new OutputStreamMonitor(
				process.getInputStream());
		outputStreamMonitor.setOutputListener(outputListener);
		outputStreamMonitor.start();

		OutputStreamMonitor errorStreamMonitor = new OutputStreamMonitor(
				process.getErrorStream());
		errorStreamMonitor.setOutputListener(outputListener);
		errorStreamMonitor.start();
		return process;
	}

	/**
	 * Polls once a second, so an engine termination is noticed within about a second and the
	 * process is killed rather than awaited.
	 */
	protected void waitProcess(Process process) throws InterruptedException {
		while (!getEngineContext().isTermination()) {
			process.waitFor(1, TimeUnit.SECONDS);
			if (!process.isAlive()) {
				return;
			}
		}
		// 如果系统已经中断则必须强制停止进程，否则会导致系统不可结束。
		process.destroyForcibly();
	}

	/**
	 * Each connection into triggerIn yields a trigger keyed by its source operator's id, built
	 * from the connection's tags; the interceptor is added last so that activations reach the
	 * filled CompositeTrigger.
	 */
	protected void initializeTriggerPorts() {
		triggerIn.initialize(getEngineContext());
		triggerOut.initialize(getEngineContext());

		for (Object conn : triggerIn.getFromConnections()) {
			FlowConnection flowConnection = (FlowConnection) conn;
			String operatorId = flowConnection.getSourcePort().getOwner()
					.getId();
			OperationTrigger operationTrigger = OperationTriggerFactory
					.createOperationTrigger(operatorId,
							flowConnection.getAllTags());
			compositeTrigger.addTrigger(operatorId, operationTrigger);
		}
		triggerIn.addInterceptor(new TriggerMonitor(compositeTrigger));
	}

	/**
	 * Files that already exist in the cache are skipped, so a cached copy is never refreshed. A
	 * copy failure aborts initialization with OperationRuntimeException.
	 */
	protected void initializeDictResources() {
		if (dictResources == null) {
			return;
		}
		String dictPath = getResourceCachePath("dict");
		for (String dictResource : dictResources) {
			String fileName = getResourceName(dictResource);
			File file = new File(String.format("%s%s", dictPath, fileName));
			if (file.exists()) {
				continue;
			}
			try {
				FileUtils.copyInputStreamToFile(InputStreamUtils
						.readInputStreamFromResource(dictResource, this
								.getClass().getClassLoader()), file);
			} catch (IOException e) {
				throw new OperationRuntimeException(
						String.format("Copy dict '%s' failed!", dictResource), e);
			}
		}
	}

	/**
	 * Only the part after the first ':' is kept, for example "x:dict/a.txt" becomes "dict/a.txt",
	 * before PathUtils.getFileName is applied.
	 */
	protected String getResourceName(String resource) {
		int inx = resource.indexOf(':');
		if (inx != -1) {
			resource = resource.substring(inx + 1);
		}
		return PathUtils.getFileName(resource);
	}

	/**
	 * The stop watch is started and suspended at once because StopWatch.resume in operate throws
	 * unless the watch is suspended.
	 */
	protected void afterPortsInitialized() {
		buildFeatureStates();
		operatorInitialize();
		stopWatch.start();
		stopWatch.suspend();
	}

	protected void innerDestroy() {
		operatorDestroy();
	}

	protected abstract void presetAttributes(GroupParameter parameters);

	protected abstract void buildFeatureStates();

	protected abstract void operatorInitialize();

	protected abstract void operatorDestroy();

	/**
	 * Returns true if any input port other than a "/pazo" port may still yield data; with no such
	 * port it returns false.
	 */
	protected boolean hasMoreData() {
		for (FlowPort<PlRowSet> port : inputPorts) {
			// 跳过pazo端口
			if (port.getFlowDataType().equals("/pazo")) {
				continue;
			}
			if (hasMoreData(port)) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasMoreData(FlowPort<PlRowSet> port) {
		// The sources are asked before the port: a source that has finished wrote all its data
		// first, so data it wrote just before finishing is seen by the port check below.
		for (FlowConnection<PlRowSet> fromConnection : port
				.getFromConnections()) {
			FlowPort fromPort = fromConnection.getSourcePort();
			OyezOperator fromOperator = (OyezOperator) fromPort.getOwner();
			// A parent container that controls itself counts as a live source until it finishes.
			// Otherwise, once the parent's input has finished, the port's readiness decides at
			// once and any remaining connections are not checked.
			if (fromOperator == parent) {
				OyezContainerOperator oco = (OyezContainerOperator) fromOperator;
				if (oco.isSelfControler()) {
					if (!fromOperator.isFinished()) {
						return true;
					}
				} else {
					if (!oco.isInputFinished()) {
						return true;
					}
					return port.isReady();
				}
			} else {
				// Any other unfinished source means data may still come, even if the port is empty
				// now.
				if (!fromOperator.isFinished()) {
					return true;
				}
			}
		}
		return port.isReady();
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Returns null for an unknown port, or when the port holds nothing and no source can add more.
	 */
	public Object readData(String portName) {
		FlowPort<PlRowSet> inputPort = getInputPortByName(portName);
		if (inputPort == null) {
			return null;
		}
		if (!inputPort.isReady() && !hasMoreData(inputPort)) {
			return null;
		}
		return inputPort.read();
	}

	/**
	 * Walks upstream through every input connection and returns true if this operator or any
	 * operator reached is operating. A breaker is put in the set before its inputs are visited, so
	 * a cycle that leads back to it returns false there instead of recursing forever.
	 */
	public boolean isOperating(Set<OyezOperator> breakedOperators) {
		if (operating) {
			return operating;
		}
		// 不检测断点，防止无限循环调用
		if (breakedOperators.contains(this)) {
			return false;
		}
		if (isBreaker()) {
			breakedOperators.add(this);
		}
		for (FlowPort<PlRowSet> flowPort : inputPorts) {
			for (FlowConnection<PlRowSet> flowConnection : flowPort
					.getFromConnections()) {
				OyezOperator oyezOperator = (OyezOperator) flowConnection
						.getSourcePort().getOwner();
				if (oyezOperator.isOperating(breakedOperators)) {
					return true;
				}
			}
		}
		return false;
	}

	public Object operate() {
		String errorMessage = null;
		if (finished) {
			return null;
		}
		// When nothing is ready, no input can still arrive and the trigger is satisfied, the
		// operator finishes here, because the loop below will not be entered again.
		if (!isReady()) {
			if (!hasMoreData() && compositeTrigger.isTrigged()) {
				finishOnce(RunningState.FINISHED, null);
			}
			return null;
		}

		if (!isTrigged()) {
			return null;
		}
		// Reaching this line needs a suspended stop watch; afterPortsInitialized provides that for
		// the first call, and the finally block suspends it again while data remains.
		stopWatch.resume();

		if (!firstWorking) {
			OperatorSnapshotUtils.setFirstWorking(operatorSnapshot, new Date());
			firstWorking = true;
		}

		Object result = null;
		try {
			OperatorSnapshotUtils.setIdle(operatorSnapshot, false);
			operating = true;
			// Each pass runs innerOperate once. The watermark is read before innerOperate consumes
			// the input carrying it, so the trigger row sent downstream names the batch just
			// processed. The loop stops on termination, when input runs dry, or when the next
			// batch's watermark is not yet activated.
			do {
				// 停止标志
				if (getEngineContext().isTermination()) {
					break;
				}
				String waterMark = getInputWaterMark();
				innerOperate();
				if (waterMark != null) {
					triggerOut.write(OperationTriggerUtils.createTriggerRowSet(
							id, waterMark));
				}

				if (!isReady()) {
					break;
				}
				if (compositeTrigger.hasTrigger()) {
					waterMark = getInputWaterMark();
					if (waterMark != null
							&& !compositeTrigger.isActived(waterMark)) {
						break;
					}
				}
			} while (true);
		} catch (Throwable t) {
			errorMessage = ExceptionUtils.stackTrace2String(t);
			if (exitOrNot(errorMessage)) {
				throw t;
			}
			getEngineContext().log(alias, Level.WARN,
					String.format("Operator running exception! %s!", t.getMessage()),
					null);
			errorMessage = null;
		} finally {
			operating = false;
			OperatorSnapshotUtils.setIdle(operatorSnapshot, true);
			// Under the lock: a failure finishes as FAILURE, an engine termination as TERMINATED,
			// and a normal pass either suspends the watch if input remains or finishes as
			// FINISHED.
			synchronized (terminated) {
				if (!finished) {
					operatorTracker.setDuration(stopWatch.getTime());
					if (errorMessage == null) {
						if (!getEngineContext().isTermination()) {
							if (hasMoreData()) {
								stopWatch.suspend();
							} else {
								finishOperate(RunningState.FINISHED, null);
							}
						} else {
							finishOperate(RunningState.TERMINATED, null);
						}
					} else {
						finishOperate(RunningState.FAILURE, errorMessage);
					}
				}
			}
		}

		// result is never assigned, so operate returns null on every path that returns.
		return result;
	}

	/**
	 * With triggers, the operator may run when the pending input watermark is activated, or
	 * otherwise when the trigger is active without a watermark; with no triggers it always may.
	 */
	protected boolean isTrigged() {
		if (compositeTrigger.hasTrigger()) {
			String waterMark = getInputWaterMark();
			if (waterMark != null && compositeTrigger.isActived(waterMark)) {
				return true;
			}
			return compositeTrigger.isActived(null);
		}
		return true;
	}

	protected boolean exitOrNot(String errorMessage) {
		return exitOrNot(null, errorMessage);
	}

	/**
	 * A missing handler, or a handler that throws, counts as exit.
	 */
	protected boolean exitOrNot(Object[] row, String errorMessage) {
		try {
			if (exceptionHandler == null) {
				return true;
			}
			return exceptionHandler.exitOrNot(this, row, errorMessage);
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * finished is set before finishOperate, so an operate call whose finally block runs later
	 * skips finishing again.
	 */
	public void terminate() {
		synchronized (terminated) {
			if (!finished) {
				finished = true;
				getEngineContext().log(alias, Level.WARN,
						"Operator running terminated!", null);
				finishOperate(RunningState.TERMINATED, null);
			}
		}
	}

	public void timeoutTerminate() {
		synchronized (terminated) {
			if (!finished) {
				finished = true;
				getEngineContext().log(alias, Level.WARN,
						"Operator running timeout!", null);
				finishOperate(RunningState.TIMEOUT, null);
			}
		}
	}

	protected abstract boolean isReady();

	protected abstract void innerOperate();

	/**
	 * Indexes follow the order of columns, for example {"b","a"} gives {index of b, index of a};
	 * what an unknown column yields depends on getColumnIndex.
	 */
	public static int[] bindColumnIndexes(
			ColumnSetMetadata columnSetMetadata, String[] columns) {
		int[] indexes = new int[columns.length];
		int i = 0;
		for (String column : columns) {
			indexes[i++] = columnSetMetadata.getColumnIndex(column);
		}
		return indexes;
	}

	/**
	 * 上报发生的异常
	 * 
	 * @param data
	 * @param t
	 * @return true:继续执行;false:中断执行
	 */
	protected boolean reportErrorAndRun(String data, Throwable t) {
		if (exceptionHandler == null) {
			return getEngineContext().reportErrorAndRun(id, alias, data, t);
		}
		// The handler's exit decision is inverted: exit means stop, so false is returned.
		return !exitOrNot(t.getMessage());
	}

	/**
	 * 上报发生的异常
	 * 
	 * @param row
	 * @param t
	 * @return true:继续执行;false:中断执行
	 */
	protected boolean reportErrorAndRun(Object[] row, Throwable t) {
		if (exceptionHandler == null) {
			// Joins the row with commas; a null value appears as "null", so {1, null, "x"} becomes
			// "1,null,x".
			StringBuilder sbud = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				if (i > 0) {
					sbud.append(",");
				}
				sbud.append(row[i]);
			}
			return getEngineContext().reportErrorAndRun(id, alias,
					sbud.toString(), t);
		}
		return !exitOrNot(row, t.getMessage());
	}

	/**
	 * A null argument is ignored, so a handler once set cannot be cleared here.
	 */
	public void setExceptionHandler(OperatorExceptionHandler handler) {
		if (handler == null) {
			return;
		}
		exceptionHandler = handler;
	}

	/**
	 * Output ports are flushed before the state is recorded. An abnormal finish state already on
	 * the tracker is kept; the conflict message is logged only when the same state arrives again.
	 */
	protected void finishOperate(RunningState state, String errorMessage) {
		flushPorts();
		operatorTracker.setDuration(stopWatch.getTime());
		stopWatch.stop();
		if (RunningState.isAbnormalFinishState(operatorTracker.getState())) {
			if (operatorTracker.getState().equals(state)) {
				log(String.format(
						"The state of operator conflicted! State is %s!",
						state.name()));
			}
		} else {
			operatorTracker.setState(state);
			operatorTracker.setErrorMessage(errorMessage);
		}

		finished = true;
		// The cached IO action is reported before onFinished, so the engine sees the operator's
		// last partition-stream totals before its completion; the final trigger row then carries
		// the state to downstream operators.
		flushIOAction();
		getEngineContext().onFinished(operatorTracker);
		triggerOut.write(OperationTriggerUtils.createTriggerRowSet(id, state,
				errorMessage));
	}

	// Finishes under the lock that terminate() and timeoutTerminate() take, unless another thread
	// has finished the operator first.
	protected void finishOnce(RunningState state, String errorMessage) {
		synchronized (terminated) {
			if (!finished) {
				finishOperate(state, errorMessage);
			}
		}
	}

	protected void flushPorts() {
		for (FlowPort flowPort : outputPorts) {
			flowPort.flush();
		}
	}

	/**
	 * Merges consecutive row sets that share the first one's watermark, polling every 100 ms while
	 * a source may still write. For batches marked A, A and B, it returns the two A batches merged
	 * and leaves B on the port. It returns null when nothing arrives.
	 */
	protected PlRowSet readAll(OyezInputPort inputPort) {
		PlRowSet plRowSet = null;
		String waterMark = null;
		while (inputPort.isReady() || hasMoreData(inputPort)) {
			if (!inputPort.isReady()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				continue;
			}
			if (plRowSet != null) {
				if (!Objects.equals(waterMark, inputPort.lookWaterMark())) {
					break;
				}
			}
			PlRowSet rowSet = inputPort.read();
			if (plRowSet == null) {
				plRowSet = rowSet;
				waterMark = inputPort.getWaterMark();
			} else {
				plRowSet.addAll(rowSet);
			}
		}
		return plRowSet;
	}

	public OperatorTracker getOperatorTracker() {
		return operatorTracker;
	}

	public OperatorSnapshot getOperatorSnapshot() {
		return operatorSnapshot;
	}

	/**
	 * For "a.b.Op" this returns "Op"; a name without a dot is returned whole.
	 */
	public String getOperatorName() {
		int index = name.lastIndexOf(".");
		if (index == -1) {
			return name;
		}
		return name.substring(index + 1);
	}

	/**
	 * Reports for partition streams are merged by stream name: consecutive reports on one stream
	 * add their positive counts and sizes, so counts of 10 and then 5 give one action with 15. A
	 * different stream sends the cached action and starts a new one. Any other location is
	 * reported at once. In a merge, fromOpId, ioType and mediaType from later reports are ignored.
	 */
	protected void reportIOAction(String fromOpId, IOType ioType,
			MediaType mediaType, String entityType, String location, ColumnSetMetadata columnSetMetadata,
			int count, long size) {
		if (location != null
				&& IOOperatorUtils.isPartitionStreamName(location)) {
			String streamName = IOOperatorUtils.getStreamName(location);
			if (cachedIOAction != null) {
				if (cachedIOAction.getIOEntity().getLocation()
						.equals(streamName)) {
					GeneralIOAction generalIOAction = (GeneralIOAction) cachedIOAction;
					if (count > 0) {
						generalIOAction.setCount(generalIOAction.getCount()
								+ count);
					}
					if (size > 0) {
						generalIOAction.setSize(generalIOAction.getSize() + size);
					}
				} else {
					getEngineContext().reportIOAction(this, cachedIOAction);
					IOEntity ioEntity = createIOEntity(mediaType, entityType,
							streamName, columnSetMetadata);
					cachedIOAction = createIOAction(fromOpId, ioType, ioEntity, count,
							size);
				}
			} else {
				IOEntity ioEntity = createIOEntity(mediaType, entityType,
						streamName, columnSetMetadata);
				cachedIOAction = createIOAction(fromOpId, ioType, ioEntity, count, size);
			}
		} else {
			IOEntity ioEntity = createIOEntity(mediaType, entityType, location, columnSetMetadata);
			IOAction ioAction = createIOAction(fromOpId, ioType, ioEntity, count, size);
			getEngineContext().reportIOAction(this, ioAction);
		}
	}

	protected void flushIOAction() {
		if (cachedIOAction != null) {
			getEngineContext().reportIOAction(this, cachedIOAction);
			cachedIOAction = null;
		}
	}

	protected IOEntity createIOEntity(MediaType mediaType, String entityType, String location,
									  ColumnSetMetadata columnSetMetadata) {
		GeneralIOEntity ioEntity = new GeneralIOEntity();
		ioEntity.setMediaType(mediaType);
		ioEntity.setEntityType(entityType);
		ioEntity.setLocation(location);
		if (columnSetMetadata != null) {
			ioEntity.setColumnSetMetadata(new GeneralColumnSetMetadata(
					columnSetMetadata));
		}
		return ioEntity;
	}

	protected IOAction createIOAction(String fromOpId, IOType ioType,
			IOEntity ioEntity, int count, long size) {
		GeneralIOAction ioAction = new GeneralIOAction(ioType, ioEntity);
		ioAction.setOperatorId(id);
		ioAction.setOperatorName(name);
		ioAction.setFromOperatorId(fromOpId);
		ioAction.setProcessGraphId(getEngineContext().getProcessGraphId());
		ioAction.setProcessJobId(getEngineContext().getJobId());
		ioAction.setProcessTaskId(getEngineContext().getTaskId());
		ioAction.setSize(size);
		ioAction.setCount(count);
		return ioAction;
	}

	/**
	 * The name joins the operator alias and the port alias, for example "op1.out".
	 */
	protected PlRowSet createRowSet(OutputPort outputPort,
			ColumnSetMetadata columnSetMetadata) {
		String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
		return new GeneralPlRowSet(rowSetName, columnSetMetadata);
	}

	/**
	 * Gives "<operator id>#<compressed UUID>", so watermarks from different operators or batches
	 * differ.
	 */
	protected String createWaterMark() {
		return String.format("%s#%s", getId(), UUIDUtils.compressedUUID());
	}

	protected String store2Temp(String streamName, InputStream inputStream)
			throws IOException {
		return store2Temp(streamName, inputStream, true);
	}

	/**
	 * With rename, the file name gets a "t" prefix plus a Murmur3 hash of the full stream name, so
	 * same-named files from different paths do not collide. An existing file that stays unwritable
	 * for about 50 waits of 100 ms makes the call fail.
	 */
	protected String store2Temp(String streamName, InputStream inputStream, boolean rename)
			throws IOException {
		String tempPath = getEngineContext().getTempPath();
		String name = PathUtils.getFileName(streamName);
		name = correctFileName(name);
		String filePath;
		if (rename) {
			String hash = Murmur3.strHash128(streamName.getBytes());
			filePath = String.format("%s/t%s_%s", tempPath, hash, name);
		} else {
			filePath = String.format("%s/%s", tempPath, name);
		}
		File tempFile = new File(filePath);
		if (tempFile.exists()) {
			int i = 0;
			while (!tempFile.canWrite() && i < 50) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				i++;
			}
			if (i == 50) {
				throw new OperationRuntimeException(String.format(
						"Write temp file '%s' failed!", filePath));
			}
		}
		FileUtils.copyInputStreamToFile(inputStream, tempFile);
		return filePath;
	}

	/**
	 * Replaces colons, wildcards, pipes, angle brackets and whitespace, so "a b:c.txt" becomes
	 * "a_b_c.txt".
	 */
	protected String correctFileName(String fileName) {
		return fileName.replaceAll("[:*?|\\s<>]", "_");
	}

	/**
	 * One trailing slash or backslash is stripped and '/' re-added, so "dict/" and "dict" both
	 * give "<cache path>dict/"; an empty string throws StringIndexOutOfBoundsException.
	 */
	protected String getResourceCachePath(String resource) {
		char ch = resource.charAt(resource.length() - 1);
		if (ch == '/' || ch == '\\') {
			resource = resource.substring(0, resource.length() - 1);
		}
		String dictPath = String.format("%s%s/", getCachePath(), resource);
		File dir = new File(dictPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dictPath;
	}

	/**
	 * Defaults to "./oyezcache/" when the environment property is absent; otherwise a trailing '/'
	 * is ensured so callers can append names directly.
	 */
	protected String getCachePath() {
		String cachePath = (String) getEngineContext()
				.getEnvProperty("oyez.cache.path");
		if (cachePath == null) {
			cachePath = "./oyezcache/";
		} else {
			if (cachePath.charAt(cachePath.length() - 1) != '/') {
				cachePath += '/';
			}
		}
		File cacheDir = new File(cachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cachePath;
	}

	/**
	 * All input ports with a pending watermark must agree: A, none and A give A, while A and B
	 * throw. It returns null when no port has one.
	 */
	protected String getInputWaterMark() {
		String waterMark = null;
		for (FlowPort flowPort : inputPorts) {
			if (flowPort instanceof OyezInputPort) {
				OyezInputPort oyezInputPort = (OyezInputPort) flowPort;
				String wm = oyezInputPort.lookWaterMark();
				if (wm == null) {
					continue;
				}
				if (waterMark == null) {
					waterMark = wm;
				} else if (!waterMark.equals(wm)) {
					// 未知错误，不应该出现的情况
					throw new OperationRuntimeException("Watermark is different!");
				}
			}
		}
		return waterMark;
	}

	protected void log(String messaage) {
		getEngineContext().log(alias, Level.INFO, messaage, null);
	}

	protected void log(String messaage, Throwable t) {
		getEngineContext().log(alias, Level.INFO, messaage, t);
	}

	/**
	 * Turns trigger rows written to triggerIn into activations: a row carrying a watermark
	 * activates that watermark for its operator id, and any other row activates it by its success
	 * flag.
	 */
	protected static class TriggerMonitor extends
			AbstractFlowDataInterceptor<PlRowSet> {

		protected CompositeTrigger compositeTrigger;

		public TriggerMonitor(CompositeTrigger compositeTrigger) {
			super();
			this.compositeTrigger = compositeTrigger;
		}

		@Override
		protected PlRowSet innerInterceptOnRead(FlowPort<PlRowSet> flowPort,
				PlRowSet plRowSet) {
			return null;
		}

		@Override
		protected PlRowSet innerInterceptOnWrite(FlowPort<PlRowSet> flowPort,
				PlRowSet plRowSet) {
			String destOperatorId = OperationTriggerUtils
					.getDestOperatorId(plRowSet);
			String waterMark = OperationTriggerUtils.getWatermark(plRowSet);
			if (waterMark != null) {
				compositeTrigger.activate(destOperatorId, waterMark);
			} else {
				boolean success = OperationTriggerUtils.isSuccess(plRowSet);
				compositeTrigger.activate(destOperatorId, success);
			}
			return plRowSet;
		}
	}

	/**
	 * Forwards each line of the environment script's stdout and stderr to the engine log at INFO
	 * under this operator's alias.
	 */
	protected class InnerOutputListener implements OutputStreamMonitor.OutputListener {

		@Override
		public void onOutputLine(String s) {
			getEngineContext().log(getAlias(), Level.INFO, s, null);
		}
	}
}
