/*
 * Extends the flow engine with interactive debugging: it pauses writes at ports, captures their
 * data, caches port output and streams the engine log to a listener. Every injected port gets a
 * DebugInterceptor whose write hook first waits while hang is true, then looks up the breakpoint
 * keyed "operatorId:portName". When that breakpoint's ConditionBreaker yields rows, they go into
 * breakedMap and the writing thread waits on the Breakpoint object until resume or resumeAll
 * removes the entry and notifies it. Output ports of operators in cache mode also get a
 * per-operator DebugCacheInterceptor driven by cachepoints. Log lines are buffered until a
 * DebugListener is set.
 */
package org.gardavan.oyez.debugger;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.gardavan.datax.sd.GeneralPageMetadata;
import org.gardavan.datax.sd.GeneralRowSet;
import org.gardavan.datax.sd.PageMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.sd.RowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.node.AbstractFlowDataInterceptor;
import org.gardavan.flowx.node.FlowDataInterceptor;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.engine.OyezEngine;
import org.gardavan.oyez.engine.OyezProcessEngine;
import org.gardavan.oyez.exception.OyezException;
import org.gardavan.oyez.interceptor.OyezPortInterceptor;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.sengee.debuger.Breakpoint;
import org.gardavan.sengee.debuger.Cachepoint;
import org.gardavan.sengee.debuger.DebugCacheService;
import org.gardavan.sengee.debuger.DebugListener;
import org.gardavan.sengee.debuger.DebuggerHelper;
import org.gardavan.sengee.debuger.EnhanceDebuggable;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.service.RemoteServiceFinder;
import org.gardavan.sengee.state.FeatureState;

public class DebuggableOyezEngine extends OyezEngine
        implements OyezProcessEngine, EnhanceDebuggable {
    /**
     * buildOperators puts this class name in place of the short operator name in the process
     * graph.
     */
    public static final String DEBUG_CACHE_OPERATOR = "org.gardavan.oyez.op.DebugCacheOperator";

    /**
     * Holds every intercepted write of a started engine until the first resumeAll. Being a boxed
     * Boolean, while true it is the Boolean.TRUE instance, which is the monitor resumeAll
     * notifies.
     */
    protected volatile Boolean hang = true;
    protected Map<String, ConditionBreaker> breakpointMap = new HashMap<String, ConditionBreaker>();
    /**
     * Paused breakpoints, each with a copy of its matching rows. onBreak adds entries; resume,
     * resumeAll or an interrupted waiter removes them.
     */
    protected Map<Breakpoint, RowSet> breakedMap = new HashMap<Breakpoint, RowSet>();
    /**
     * Keyed by operator id and filled while port interceptors are injected, so a cachepoint can
     * only be set for an operator whose output port was injected in cache mode.
     */
    protected Map<String, DebugCacheInterceptor> cacheInterceptorMap = new HashMap<String, DebugCacheInterceptor>();
    protected DebugListener debugListener;
    protected DebugCacheService debugCacheService;

    /**
     * Write-locked only to swap debugListener and read-locked while a log line is delivered, so a
     * listener that has been cleared is not called afterwards.
     */
    protected ReentrantReadWriteLock debugLogLock;

    public DebuggableOyezEngine(Properties envProperties,
            FlowNodeBuilder flowNodeBuilder,
            RemoteServiceFinder remoteServiceFinder,
            PythonInteractionContext pythonInteractionContext,
            ProcessGraphGeer processGraphGeer, JarGate jarGate) throws OyezException {
        super(envProperties, flowNodeBuilder, remoteServiceFinder,
                pythonInteractionContext, processGraphGeer, jarGate);
        initializeDebugService();
    }

    @Override
    protected void initializeEngineLogger(Properties properties)
            throws OyezException {
        super.initializeEngineLogger(properties);
        // Created before the appender is attached because DebugLogAppender.onLog takes this lock.
        debugLogLock = new ReentrantReadWriteLock();
        engineLogger.addAppender(new DebugLogAppender());
    }

    @Override
    protected void buildOperators() throws OyezException {
        // String.replace swaps every occurrence of the short name in the graph text for the
        // DebugCacheOperator class name before the parent builds operators from it.
        processGraph = processGraph.replace("debugCacheOperator",
                DEBUG_CACHE_OPERATOR);
        super.buildOperators();
    }

    protected void initializeDebugService() {
        debugCacheService = (DebugCacheService) remoteServiceFinder
                .lookupService(DebugCacheService.class);
    }

    @Override
    public void stop() {
        engineLogger.info("stop debug,taskId: " + getTaskId(), null);
        super.stop();
        // Breakpoints are cleared before resumeAll so that released writers find no breakpoint at
        // their next port and carry on. The listener is dropped last, after which log lines are
        // buffered again.
        removeAllBreakpoints();
        resumeAll();
        setDebugListener(null);
    }

    /**
     * Each addInterceptor(0, ...) puts its interceptor at the front. A port therefore ends with
     * DebugInterceptor first, then OyezPortInterceptor, then the DebugCacheInterceptor if there is
     * one, all ahead of interceptors already present.
     */
    protected void injectPortInterceptor(Set<FlowPort> flowPorts) {
        for (FlowPort flowPort : flowPorts) {
            // Stays true for input ports and becomes false for output ports; the value is passed
            // to OyezPortInterceptor.
            boolean calcCached = true;
            if (flowPort instanceof OutputPort) {
                if (DebuggerHelper.isCacheMode(
                        (OyezOperator) flowPort.getOwner())) {
                    // One interceptor per operator, found by its id when a cachepoint is set.
                    DebugCacheInterceptor debugCacheInterceptor = cacheInterceptorMap.computeIfAbsent(
                            flowPort.getOwner().getId(), id -> new DebugCacheInterceptor(
                            (OyezOperator) flowPort.getOwner(), debugCacheService));
                    flowPort.addInterceptor(0, debugCacheInterceptor);
                }
                calcCached = false;
            }
            FlowDataInterceptor portInterceptor = new OyezPortInterceptor(
                    flowPort, calcCached, engineContext);
            flowPort.addInterceptor(0, portInterceptor);

            FlowDataInterceptor debugInterceptor = new DebugInterceptor();
            flowPort.addInterceptor(0, debugInterceptor);
        }
    }

    /**
     * Example: operator "op1" and port "out" give "op1:out". The same key is built from a
     * Breakpoint here and from a FlowPort in getBreakpoint.
     */
    protected String makeKey(String operatorId, String portName) {
        return String.format("%s:%s", operatorId, portName);
    }

    /**
     * Returns false for a disabled breakpoint, or for a port that already has one, and leaves the
     * existing breakpoint in place. A bad condition throws SengeeRuntimeException and nothing is
     * stored, because the ConditionBreaker constructor fails before the put.
     */
    public boolean addBreakpoint(Breakpoint breakpoint) {
        if (!breakpoint.isEnabled()) {
            return false;
        }
        String key = makeKey(breakpoint.getOperatorId(),
                breakpoint.getPortName());
        synchronized (breakpointMap) {
            if (breakpointMap.get(key) != null) {
                // 保证一个端口只能有一个断点
                return false;
            }
            try {
                breakpointMap.put(key, new ConditionBreaker(breakpoint));
                return true;
            } catch (MoqlException e) {
                throw new SengeeRuntimeException(
                        String.format("Invalid condition '%s'!",
                                breakpoint.getCondition()),
                        e);
            }
        }
    }

    /**
     * Counts only newly registered breakpoints. An invalid condition aborts the loop, and
     * breakpoints iterated before it stay registered.
     */
    public int addBreakpoints(Set<Breakpoint> breakpoints) {
        int breakCount = 0;
        for (Breakpoint breakpoint : breakpoints) {
            if (addBreakpoint(breakpoint)) {
                breakCount++;
            }
        }
        return breakCount;
    }

    /**
     * Removes by port key, whatever the other fields of the argument. A writer already paused on
     * that breakpoint stays paused until it is resumed.
     */
    public boolean removeBreakpoint(Breakpoint breakpoint) {
        String key = makeKey(breakpoint.getOperatorId(),
                breakpoint.getPortName());
        synchronized (breakpointMap) {
            if (breakpointMap.remove(key) != null) {
                return true;
            }
            return false;
        }
    }

    public void removeAllBreakpoints() {
        synchronized (breakpointMap) {
            breakpointMap.clear();
        }
    }

    /**
     * The stored key is found by equals because the writer waits on the instance held by its
     * ConditionBreaker. That instance may be a different but equal object from the argument, and
     * notifying the argument would not wake the writer. An unknown breakpoint does nothing.
     */
    public void resume(Breakpoint breakpoint) {
        Breakpoint b = null;
        synchronized (breakedMap) {
            for (Breakpoint key : breakedMap.keySet()) {
                if (key.equals(breakpoint)) {
                    b = key;
                    break;
                }
            }
            if (b != null) {
                breakedMap.remove(b);
            }
        }
        // Notified outside the map's lock: a writer takes the map's lock while holding its
        // breakpoint's (onBreak).
        if (b != null) {
            synchronized (b) {
                b.notifyAll();
            }
        }
    }

    /**
     * The first call only lifts the initial hang and leaves breakedMap untouched; later calls
     * release every paused breakpoint. The keys are copied and the map cleared under the map's
     * lock, then each key is notified under its own lock, outside the map's.
     */
    public void resumeAll() {
        if (hang) {
            // Cleared before the writers wake, so a woken write does not hang again at the next port.
            synchronized (Boolean.TRUE) {
                hang = false;
                Boolean.TRUE.notifyAll();
            }
        } else {
            List<Breakpoint> breaked;
            synchronized (breakedMap) {
                breaked = new LinkedList<Breakpoint>(breakedMap.keySet());
                breakedMap.clear();
            }
            for (Breakpoint breakpoint : breaked) {
                synchronized (breakpoint) {
                    breakpoint.notifyAll();
                }
            }
        }
    }

    /**
     * True while at least one paused breakpoint has not been resumed.
     */
    public boolean isBreaked() {
        return breakedMap.size() > 0;
    }

    public List<Breakpoint> getBreakedpoints() {
        List<Breakpoint> list;
        synchronized (breakedMap) {
            list = new LinkedList<Breakpoint>(breakedMap.keySet());
        }
        return list;
    }

    /**
     * Returns page 1 of rowBatchSize rows of the captured data, or null when the breakpoint is not
     * paused.
     */
    public RowSet getDataByBreakpoint(Breakpoint breakpoint) {
        RowSet rowSet;
        synchronized (breakedMap) {
            rowSet = breakedMap.get(breakpoint);
        }
        if (rowSet == null) {
            return null;
        } else {
            PageMetadata dataPage = new GeneralPageMetadata(1, rowBatchSize);
            return getRowSetByPage(rowSet, dataPage);
        }
    }

    /**
     * A null page, a page number below 1 or a negative page size falls back to page 1 of
     * rowBatchSize rows.
     */
    public RowSet getDataByBreakpoint(Breakpoint breakpoint,
            PageMetadata dataPage) {
        RowSet rowSet;
        synchronized (breakedMap) {
            rowSet = breakedMap.get(breakpoint);
        }
        if (rowSet == null) {
            return null;
        } else {
            if (dataPage == null) {
                dataPage = new GeneralPageMetadata(1, rowBatchSize);
            } else if (dataPage.getPageNo() < 1 || dataPage.getPageSize() < 0) {
                dataPage = new GeneralPageMetadata(1, rowBatchSize);
            }
            return getRowSetByPage(rowSet, dataPage);
        }
    }

    /**
     * Page numbers start at 1. A first page that covers every row returns the stored row set
     * itself. A page running past the end is shifted back so it ends at the last row: with 10
     * rows, page 3 of size 4 gives offset 8, which becomes 6, so rows 6 to 9 are returned.
     */
    protected RowSet getRowSetByPage(RowSet rowSet, PageMetadata dataPage) {
        int offset = (dataPage.getPageNo() - 1) * dataPage.getPageSize();
        if (offset == 0 && rowSet.getRowsCount() <= dataPage.getPageSize()) {
            return rowSet;
        }
        if (offset + dataPage.getPageSize() > rowSet
                .getRowsCount()) {
            offset = rowSet.getRowsCount() - dataPage.getPageSize();
        }
        int end = offset + dataPage.getPageSize();
        RowSet set = new GeneralRowSet(rowSet.getName(),
                rowSet.getColumnSetMetadata());
        int i = 0;
        for (Serializable[] row : rowSet.getRows()) {
            if (i < offset) {
                i++;
                continue;
            }
            if (i >= end) {
                break;
            }
            set.addRow(row);
            i++;
        }
        return set;
    }

    /**
     * Reads the feature states from the tracker of the operator the breakpoint is set on.
     */
    public Set<FeatureState> getFeatureStatesByBreakpoint(
            Breakpoint breakpoint) {
        OperatorTracker operatorTracker = getOperatorTrackerById(
                breakpoint.getOperatorId());
        return operatorTracker.getFeatureStates();
    }

    public List<Breakpoint> getAllBreakpoints() {
        List<Breakpoint> breakpoints;
        synchronized (breakpointMap) {
            breakpoints = new LinkedList<Breakpoint>();
            for (ConditionBreaker conditionBreaker : breakpointMap.values()) {
                breakpoints.add(conditionBreaker.getBreakpoint());
            }
        }
        return breakpoints;
    }

    /**
     * Returns the breaker for the port the write goes through, or null when that port has no
     * breakpoint.
     */
    protected ConditionBreaker getBreakpoint(FlowPort flowPort) {
        String key = makeKey(flowPort.getOwner().getId(), flowPort.getName());
        synchronized (breakpointMap) {
            return breakpointMap.get(key);
        }
    }

    /**
     * DebugInterceptor calls this while holding the breakpoint's monitor. A later break at the
     * same breakpoint replaces the stored rows. The break count is raised only when a listener is
     * set.
     */
    protected void onBreak(Breakpoint breakpoint, PlRowSet rowSet) {
        synchronized (breakedMap) {
            RowSet rs = RowSetUtils.toRowSet(rowSet);
            breakedMap.put(breakpoint, rs);
        }
        if (debugListener != null) {
            breakpoint.setOnBreakTimes(breakpoint.getOnBreakTimes() + 1);
            debugListener.onBreak(breakpoint);
        }
    }

    /**
     * Taking the write lock waits for any log line being delivered, so once this returns the old
     * listener receives no more lines.
     */
    public void setDebugListener(DebugListener debugListener) {
        ReentrantReadWriteLock.WriteLock writeLock = debugLogLock.writeLock();
        writeLock.lock();
        try {
            this.debugListener = debugListener;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Replaces any cachepoint already set for the operator. Returns false and logs a warning when
     * the operator has no cache interceptor in cacheInterceptorMap.
     */
    public boolean addCachepoint(Cachepoint cachepoint) {
        DebugCacheInterceptor interceptor = cacheInterceptorMap
                .get(cachepoint.getOperatorId());
        if (interceptor == null) {
            engineLogger.warn(
                    String.format("The operator %s has no cache interceptor!",
                            cachepoint.getOperatorId()),
                    null);
            return false;
        }
        interceptor.setCachepoint(cachepoint);
        return true;
    }

    /**
     * Counts the cachepoints whose operator has a cache interceptor.
     */
    public int addCachepoints(Set<Cachepoint> set) {
        int cnt = 0;
        for (Cachepoint cachepoint : set) {
            if (addCachepoint(cachepoint)) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Only the operator id is used, so the operator's current cachepoint is cleared even if it
     * differs from the argument.
     */
    public boolean removeCachepoint(Cachepoint cachepoint) {
        DebugCacheInterceptor interceptor = cacheInterceptorMap
                .get(cachepoint.getOperatorId());
        if (interceptor == null) {
            engineLogger.warn(
                    String.format("The operator %s has no cache interceptor!",
                            cachepoint.getOperatorId()),
                    null);
            return false;
        }
        interceptor.setCachepoint(null);
        return true;
    }

    /**
     * Adds one entry for each operator interceptor that currently has a cachepoint.
     */
    public List<Cachepoint> getAllCachepoints() {
        List<Cachepoint> cachepoints = new LinkedList<Cachepoint>();
        for (DebugCacheInterceptor interceptor : cacheInterceptorMap.values()) {
            if (interceptor.getCachepoint() != null) {
                cachepoints.add(interceptor.getCachepoint());
            }
        }
        return cachepoints;
    }

    /**
     * Attached to every injected port. It holds the writing thread first at the engine-wide hang
     * and then at the port's breakpoint.
     */
    protected class DebugInterceptor
            extends AbstractFlowDataInterceptor<PlRowSet> {

        public DebugInterceptor() {
        }

        @Override
        protected PlRowSet innerInterceptOnRead(FlowPort<PlRowSet> flowPort,
                PlRowSet rowSet) {
            return null; // 只需要拦截写操作
        }

        @Override
        protected PlRowSet innerInterceptOnWrite(FlowPort<PlRowSet> flowPort,
                PlRowSet rowSet) {
            // Writes pass straight through before the engine is started. An interrupt while
            // hanging restores the interrupt flag and lets the write go on to the breakpoint
            // check.
            if (isStarted()) {
                if (hang) {
                    synchronized (hang) {
                        try {
                            while (hang) {
                                hang.wait();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // The write held by the hang meets the breakpoints set before resumeAll() too.
                {
                    ConditionBreaker conditionBreaker = getBreakpoint(flowPort);
                    if (conditionBreaker != null) {
                        Breakpoint breakpoint = conditionBreaker
                                .getBreakpoint();
                        // The break is recorded under the breakpoint's lock, which only the wait
                        // below releases, so a resume that sees the break notifies a waiting writer.
                        synchronized (breakpoint) {
                            try {
                                // rowSet is replaced by the matching rows, so null here means no
                                // row matched and the write is not held.
                                rowSet = conditionBreaker.match(rowSet);
                                if (rowSet != null) {
                                    onBreak(breakpoint, rowSet);
                                }
                            } catch (Throwable t) {
                                // A failure while matching or capturing is logged and rethrown,
                                // and leaving the block releases the breakpoint's lock.
                                engineLogger.error(
                                        String.format("Serialize data failed!"), t);
                                throw t;
                            }
                            if (rowSet != null) {
                                try {
                                    // Releases the breakpoint's lock while paused and returns when
                                    // resume or resumeAll notifies this breakpoint.
                                    breakpoint.wait();
                                    engineLogger.info(
                                            "notify breakpoint: " + makeKey(
                                                    breakpoint.getOperatorId(),
                                                    breakpoint.getPortName()),
                                            null);
                                } catch (InterruptedException e) {
                                    // An interrupted pause removes its own entry, so the
                                    // breakpoint no longer shows as paused.
                                    synchronized (breakedMap) {
                                        breakedMap.remove(breakpoint);
                                    }
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Forwards each formatted engine log line to the debug listener. Lines logged while no
     * listener is set are kept in logCache and sent, oldest first, ahead of the next line once a
     * listener appears.
     */
    protected class DebugLogAppender extends WriterAppender {
        private List<String> logCache = new LinkedList<String>();

        @Override
        public void append(LoggingEvent event) {
            // Falls back to the bare rendered message when no layout is set.
            String log = layout != null ? layout.format(event)
                    : event.getRenderedMessage();
            if (debugListener == null) {
                synchronized (logCache) {
                    logCache.add(log);
                }
            } else {
                if (!logCache.isEmpty()) {
                    synchronized (logCache) {
                        while (!logCache.isEmpty()) {
                            this.onLog(logCache.remove(0));
                        }
                    }
                }
                this.onLog(log);
            }
        }

        /**
         * Rechecks the listener under the read lock, so a line that arrives while the listener is
         * being cleared is dropped. The text is sent as UTF-8 bytes.
         */
        private void onLog(String log) {
            ReentrantReadWriteLock.ReadLock readLock = debugLogLock.readLock();
            readLock.lock();
            try {
                if (debugListener != null) {
                    debugListener
                            .onLog(log.getBytes(Charset.forName("UTF-8")));
                }
            } finally {
                readLock.unlock();
            }
        }
    }
}
