// Stand-in for the maker's WangeeLet: only the members this project calls (plain stand-in for the task-dispatch host).
package org.gardavan.wangee.let;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.sengee.geer.ProcessGraphPayload;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeneralGeeTask;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.RegistrationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes tasks on a loopback port (GeeLetConfiguration.taskPort) and hands each to a free task
 * service whose source has the task's type. One answer line per command:
 * <pre>
 * run &lt;graph-file&gt; [type=oyez|oyez.debug|oyez.stream|oyez.jobctrl] [key=value ...]
 *                          -&gt; OK &lt;taskId&gt; | ERROR &lt;message&gt; (key="a b" for a value with blanks)
 * wait &lt;taskId&gt; [seconds]  -&gt; the final RunningState (e.g. FINISHED); after the given
 *                             seconds the current state (RUNNING) | ERROR &lt;message&gt;
 * stop &lt;taskId&gt;            -&gt; OK &lt;taskId&gt; | ERROR &lt;message&gt;
 * sources                  -&gt; "sourceId gsType idle|busy" for each source, joined by "; "
 * </pre>
 * A task gets new job and task ids, the file's text as its process graph, the file's name as the
 * graph id and the key=value pairs as its properties. A service is busy from the hand-over until
 * its events report a finish state for the task.
 */
public class WangeeLet {

    protected static Logger logger = LoggerFactory.getLogger(WangeeLet.class);

    public static final String DEFAULT_TYPE = "oyez";
    public static final String ADDRESS = "127.0.0.1";
    /** How long a hand-over is retried while the chosen source is still releasing its last task. */
    protected static final int HAND_OVER_RETRIES = 50;
    protected static final long HAND_OVER_RETRY_MILLIS = 100;

    protected final String letId;
    protected final GeeLetConfiguration configuration;
    protected volatile YeeConnectionListener connectionListener;

    protected final Object lock = new Object();
    protected final Map<String, GeeTaskService> taskServices = new LinkedHashMap<String, GeeTaskService>();
    protected final Map<String, GeneralGeeSource> sources = new LinkedHashMap<String, GeneralGeeSource>();
    protected final Map<String, String> busyServices = new HashMap<String, String>();
    protected final Map<String, Long> lastHandOvers = new HashMap<String, Long>();
    protected final Map<String, TaskRecord> tasks = new HashMap<String, TaskRecord>();
    protected long handOverCounter = 0;
    protected boolean closed = false;

    protected final GeeTaskEventListener eventListener = new InnerEventListener();
    protected SimpleShellServer server;

    public WangeeLet(String letId, GeeLetConfiguration configuration) {
        this.letId = letId;
        this.configuration = configuration;
    }

    public String getLetId() {
        return letId;
    }

    public void setConnectionListener(YeeConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /** Registers the service under the id (a source with that id lets it run tasks). */
    public void registTaskService(String serviceId, GeeTaskService taskService)
            throws RegistrationException {
        if (serviceId == null || taskService == null) {
            throw new RegistrationException("The task service or its id is null!");
        }
        taskService.setEventListener(eventListener);
        synchronized (lock) {
            taskServices.put(serviceId, taskService);
        }
    }

    /** Registers (or registers again, replacing) a source; its id names its task service. */
    public void regist(GeneralGeeSource source) throws RegistrationException {
        if (source == null || source.getSourceId() == null) {
            throw new RegistrationException("The source or its id is null!");
        }
        synchronized (lock) {
            sources.put(source.getSourceId(), source);
        }
    }

    public synchronized void open() throws WangeeException {
        if (server != null) {
            return;
        }
        int port = configuration.getTaskPort();
        SimpleShellServer s = new SimpleShellServer(ADDRESS, port) {
            @Override
            protected void onConnected(NetTerminal terminal) {
                YeeConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.onConnected(terminal.getPeerId());
                }
            }

            @Override
            protected void onDisconnected(NetTerminal terminal) {
                YeeConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.onBreaked(terminal.getPeerId());
                }
            }
        };
        s.registerCommand("run", new RunCommand());
        s.registerCommand("wait", new WaitCommand());
        s.registerCommand("stop", new StopCommand());
        s.registerCommand("sources", new SourcesCommand());
        try {
            s.open();
        } catch (IOException e) {
            throw new WangeeException(String.format("Let '%s' couldn't listen on %s:%d!", letId,
                    ADDRESS, port), e);
        }
        synchronized (lock) {
            closed = false;
        }
        server = s;
        logger.info("Let '{}' takes tasks on {}:{}", letId, ADDRESS, port);
    }

    public synchronized void close() throws WangeeException {
        if (server != null) {
            server.close();
            server = null;
        }
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    /** Builds a task from the graph file and hands it over; returns its task id. */
    public String runTask(String graphFile, String type, Map<String, String> properties)
            throws WangeeException {
        if (type == null || type.isEmpty()) {
            type = DEFAULT_TYPE;
        }
        Path path = Paths.get(graphFile);
        String graph;
        try {
            graph = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new WangeeException(String.format("Read graph file '%s' failed: %s", graphFile,
                    e), e);
        }
        ProcessGraphPayload payload = new ProcessGraphPayload();
        payload.setProcessGraphId(path.getFileName().toString());
        payload.setProcessGraph(graph);
        payload.setProperties(new HashMap<String, String>(properties));
        payload.setDependencies(new HashMap<String, Set<String>>());
        GeneralGeeTask task = new GeneralGeeTask(UUIDUtils.compressedUUID());
        task.setJobId(UUIDUtils.compressedUUID());
        task.setJobType(type);
        task.setPayload(payload);
        handOver(task);
        return task.getTaskId();
    }

    protected void handOver(GeeTask task) throws WangeeException {
        String serviceId = null;
        GeeTaskService service = null;
        synchronized (lock) {
            long oldest = Long.MAX_VALUE;
            boolean typeKnown = false;
            for (GeneralGeeSource source : sources.values()) {
                if (!task.getJobType().equals(source.getGsType())
                        || !taskServices.containsKey(source.getSourceId())) {
                    continue;
                }
                typeKnown = true;
                if (busyServices.containsKey(source.getSourceId())) {
                    continue;
                }
                // The source idle longest is taken, so that one just released is used last.
                long last = lastHandOvers.getOrDefault(source.getSourceId(), -1L);
                if (last < oldest) {
                    oldest = last;
                    serviceId = source.getSourceId();
                }
            }
            if (serviceId == null) {
                throw new WangeeException(typeKnown
                        ? String.format("All sources of type '%s' are busy!", task.getJobType())
                        : String.format("There is no source of type '%s'!", task.getJobType()));
            }
            service = taskServices.get(serviceId);
            busyServices.put(serviceId, task.getTaskId());
            lastHandOvers.put(serviceId, ++handOverCounter);
            tasks.put(task.getTaskId(), new TaskRecord(task, serviceId));
        }
        logger.info("Hand task {} (job {}, type {}) to source {}", task.getTaskId(),
                task.getJobId(), task.getJobType(), serviceId);
        try {
            for (int i = 0;; i++) {
                try {
                    service.runTask(task);
                    return;
                } catch (IllegalStateException e) {
                    // The source is still releasing its last task; it frees itself shortly.
                    if (i >= HAND_OVER_RETRIES) {
                        throw e;
                    }
                    Thread.sleep(HAND_OVER_RETRY_MILLIS);
                }
            }
        } catch (Throwable t) {
            logger.error(String.format("Task %s failed to start!", task.getTaskId()), t);
            onTaskState(task.getTaskId(), RunningState.FAILURE);
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // The answer names the task, so that "wait <taskId>" gives its FAILURE.
            throw new WangeeException(String.format("Task %s failed to start: %s", task.getTaskId(),
                    t.getMessage()), t);
        }
    }

    /** Waits until the task reaches a finish state, or timeoutMillis (0: no limit) passes. */
    public RunningState waitTask(String taskId, long timeoutMillis) throws WangeeException {
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0;
        synchronized (lock) {
            TaskRecord record = getTaskRecord(taskId);
            while (!RunningState.isFinishState(record.state)) {
                if (closed) {
                    throw new WangeeException(String.format("Let '%s' is closed!", letId));
                }
                long wait = 0;
                if (deadline > 0) {
                    wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        break;
                    }
                }
                try {
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new WangeeException("Interrupted while waiting!", e);
                }
            }
            return record.state == null ? RunningState.RUNNING : record.state;
        }
    }

    /** Asks the task's service to stop it; the service reports the final state. */
    public void stopTask(String taskId) throws WangeeException {
        GeeTaskService service;
        synchronized (lock) {
            TaskRecord record = getTaskRecord(taskId);
            if (RunningState.isFinishState(record.state)) {
                throw new WangeeException(String.format("Task '%s' has finished (%s)!", taskId,
                        record.state));
            }
            service = taskServices.get(record.serviceId);
        }
        service.stopTask(taskId);
    }

    protected TaskRecord getTaskRecord(String taskId) throws WangeeException {
        TaskRecord record = tasks.get(taskId);
        if (record == null) {
            throw new WangeeException(String.format("There is no task '%s'!", taskId));
        }
        return record;
    }

    protected void onTaskState(String taskId, RunningState state) {
        synchronized (lock) {
            TaskRecord record = tasks.get(taskId);
            if (record == null || state == null || RunningState.isFinishState(record.state)) {
                // Unknown task, or a late event after the final one: the final state stays.
                return;
            }
            record.state = state;
            if (RunningState.isFinishState(state)) {
                if (taskId.equals(busyServices.get(record.serviceId))) {
                    busyServices.remove(record.serviceId);
                }
                lock.notifyAll();
            }
        }
        logger.info("Task {} is {}", taskId, state);
    }

    /** Error text on one line: the message's lines without the stack frames. */
    protected static String oneLine(String message) {
        if (message == null) {
            return "null";
        }
        List<String> parts = new ArrayList<String>();
        for (String line : message.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("at ") || t.startsWith("...")) {
                continue;
            }
            parts.add(t);
        }
        return String.join(" | ", parts);
    }

    protected static class TaskRecord {
        protected final GeeTask task;
        protected final String serviceId;
        protected RunningState state;

        protected TaskRecord(GeeTask task, String serviceId) {
            this.task = task;
            this.serviceId = serviceId;
        }
    }

    protected class InnerEventListener implements GeeTaskEventListener {
        @Override
        public void onEvent(GeeTaskEvent event) {
            if (event == null || event.getGeeTask() == null) {
                return;
            }
            onTaskState(event.getGeeTask().getTaskId(), event.getRunningState());
        }
    }

    protected class RunCommand implements SimpleShellServer.Command {
        @Override
        public String getCommandPrompt() {
            return "run <graph-file> [type=oyez|oyez.debug|oyez.stream|oyez.jobctrl] [key=value ...]: run a graph!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            // Words are split at blanks; a double-quoted part keeps its blanks (key="a b" gives a b).
            List<String> words = new ArrayList<String>();
            Matcher matcher = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(args);
            while (matcher.find()) {
                words.add(matcher.group().replace("\"", ""));
            }
            String[] tokens = words.toArray(new String[0]);
            if (tokens.length == 0) {
                netTerminal.writeLine("ERROR No graph file given!");
                return;
            }
            String type = DEFAULT_TYPE;
            Map<String, String> properties = new LinkedHashMap<String, String>();
            for (int i = 1; i < tokens.length; i++) {
                int inx = tokens[i].indexOf('=');
                if (inx <= 0) {
                    netTerminal.writeLine(String.format("ERROR '%s' is not key=value!", tokens[i]));
                    return;
                }
                String key = tokens[i].substring(0, inx);
                String value = tokens[i].substring(inx + 1);
                if (key.equals("type")) {
                    type = value;
                } else {
                    properties.put(key, value);
                }
            }
            try {
                netTerminal.writeLine("OK " + runTask(tokens[0], type, properties));
            } catch (WangeeException e) {
                netTerminal.writeLine("ERROR " + oneLine(e.getMessage()));
            }
        }
    }

    protected class WaitCommand implements SimpleShellServer.Command {
        @Override
        public String getCommandPrompt() {
            return "wait <taskId> [seconds]: wait for the task's final state!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            String[] tokens = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
            if (tokens.length == 0) {
                netTerminal.writeLine("ERROR No task id given!");
                return;
            }
            try {
                long timeout = tokens.length > 1 ? Long.parseLong(tokens[1]) * 1000L : 0;
                netTerminal.writeLine(waitTask(tokens[0], timeout).name());
            } catch (NumberFormatException e) {
                netTerminal.writeLine(String.format("ERROR '%s' is not a number of seconds!",
                        tokens[1]));
            } catch (WangeeException e) {
                netTerminal.writeLine("ERROR " + oneLine(e.getMessage()));
            }
        }
    }

    protected class StopCommand implements SimpleShellServer.Command {
        @Override
        public String getCommandPrompt() {
            return "stop <taskId>: stop a task!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            String taskId = args.trim();
            if (taskId.isEmpty()) {
                netTerminal.writeLine("ERROR No task id given!");
                return;
            }
            try {
                stopTask(taskId);
                netTerminal.writeLine("OK " + taskId);
            } catch (WangeeException e) {
                netTerminal.writeLine("ERROR " + oneLine(e.getMessage()));
            } catch (RuntimeException e) {
                logger.error(String.format("Stop task %s failed!", taskId), e);
                netTerminal.writeLine("ERROR " + oneLine(String.valueOf(e.getMessage())));
            }
        }
    }

    protected class SourcesCommand implements SimpleShellServer.Command {
        @Override
        public String getCommandPrompt() {
            return "sources: list the sources (sourceId gsType idle|busy; ...)!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            List<String> entries = new ArrayList<String>();
            synchronized (lock) {
                for (GeneralGeeSource source : sources.values()) {
                    entries.add(String.format("%s %s %s", source.getSourceId(), source.getGsType(),
                            busyServices.containsKey(source.getSourceId()) ? "busy" : "idle"));
                }
            }
            netTerminal.writeLine(String.join("; ", entries));
        }
    }
}
