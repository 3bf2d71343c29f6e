// Plain stand-in for the platform's job dispatch service (runs the referenced job on this node's task port).
package org.gardavan.sengee.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.geer.JobDispatchRequestGeer;
import org.gardavan.sengee.geer.TaskStateListener;
import org.gardavan.sengee.service.JobDispatchService;
import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the requested graph, the file "&lt;graphDir&gt;/&lt;processGraphId&gt;.xml" (param graphDir,
 * default conf/graphs), as a new task of the let on this node: each ${name} in it is replaced by
 * the variable of that name (a variable given as parameter XML gives its parameter's value), the
 * result is written to a temporary file of the same name, and "run &lt;file&gt; type=&lt;type&gt;" goes to
 * the let's task port (params taskPort, default 32570, and type, default oyez). The listener is
 * told RUNNING once the task started, then its final state, which "wait &lt;taskId&gt;" gives.
 */
public class JobDispatchServiceMockup implements JobDispatchService {
    protected static final Logger logger = LoggerFactory.getLogger(JobDispatchServiceMockup.class);

    protected final String graphDir;
    protected final int taskPort;
    protected final String type;

    public JobDispatchServiceMockup(Properties params) {
        this.graphDir = params.getProperty("graphDir", "conf/graphs");
        this.taskPort = Integer.parseInt(params.getProperty("taskPort",
                String.valueOf(GeeLetConfiguration.DEFAULT_TASK_PORT)).trim());
        this.type = params.getProperty("type", "oyez");
    }

    @Override
    public void dispatch(JobDispatchRequestGeer requestGeer, TaskStateListener taskStateListener) {
        String answer;
        try {
            String graphId = requestGeer.getProcessGraphId();
            String text = new String(Files.readAllBytes(Paths.get(graphDir, graphId + ".xml")),
                    StandardCharsets.UTF_8);
            Properties values = new Properties();
            if (requestGeer.getVariableContext() != null) {
                for (Map.Entry<String, String> entry : requestGeer.getVariableContext().entrySet()) {
                    String value = entry.getValue();
                    if (value.trim().startsWith("<parameters")) {
                        value = ParameterUtils.fromXmlString(value).getParameterValue(entry.getKey());
                    }
                    values.setProperty(entry.getKey(), value == null ? "" : value);
                }
            }
            Path file = Files.createTempDirectory("oyez-dispatch").resolve(graphId + ".xml");
            Files.write(file, PropertyPlaceholder.resolvePlaceholders(text, values)
                    .getBytes(StandardCharsets.UTF_8));
            file.toFile().deleteOnExit();
            file.getParent().toFile().deleteOnExit();
            answer = command(String.format("run %s type=%s", file, type));
        } catch (Exception e) {
            throw new SengeeRuntimeException(String.format("Dispatch job for process '%s' failed!",
                    requestGeer.getProcessGraphId()), e);
        }
        if (answer == null || !answer.startsWith("OK ")) {
            throw new SengeeRuntimeException(String.format(
                    "Dispatch job for process '%s' failed: %s", requestGeer.getProcessGraphId(),
                    answer));
        }
        String taskId = answer.substring(3).trim();
        logger.info("Job dispatched: process={}, task={}, related task={}",
                requestGeer.getProcessGraphId(), taskId, requestGeer.getRelatedTaskId());
        taskStateListener.onStateChanged(taskId, RunningState.RUNNING, null);
        Thread waiter = new Thread(() -> {
            try {
                String state = command("wait " + taskId);
                RunningState runningState = RunningState.valueOf(state);
                taskStateListener.onStateChanged(taskId, runningState,
                        runningState == RunningState.FINISHED ? null
                                : String.format("Referenced task %s ended %s", taskId, state));
            } catch (Exception e) {
                logger.warn(String.format("Waiting for task %s failed!", taskId), e);
            }
        }, "dispatch-wait-" + taskId);
        waiter.setDaemon(true);
        waiter.start();
    }

    /** One line to the let's task port; returns its one-line answer. */
    protected String command(String line) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", taskPort)) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
        }
    }
}
