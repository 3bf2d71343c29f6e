// Stand-in for the maker's ProcessRunningServiceMockup: only the members this project calls.
package org.gardavan.sengee.debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.io.IOEntity;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.op.PortTracker;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.sengee.state.FeatureState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes what engines report to the node's log, one entry per report, each starting with
 * "Process started:", "Operator finished:", "IO finished:", "Process result:" or
 * "Process finished:". Result rows arrive GZIP-compressed and are logged as their JSON text.
 */
public class ProcessRunningServiceMockup implements ProcessRunningService {
    protected static final Logger logger = LoggerFactory
            .getLogger(ProcessRunningServiceMockup.class);

    public void notifyProcessStarted(String jobId, String taskId, String engineId,
            boolean trackable, boolean debuggable) {
        logger.info("Process started: job={}, task={}, engine={}, trackable={}, debuggable={}",
                jobId, taskId, engineId, trackable, debuggable);
    }

    public void notifyIOFinished(IOAction ioAction) {
        if (ioAction == null) {
            return;
        }
        IOEntity entity = ioAction.getIOEntity();
        logger.info("IO finished: task={}, operator={}({}), from={}, type={}, media={},"
                + " entityType={}, location={}, count={}, size={}",
                ioAction.getProcessTaskId(), ioAction.getOperatorId(),
                ioAction.getOperatorName(), ioAction.getFromOperatorId(),
                ioAction.getIOType(), entity == null ? null : entity.getMediaType(),
                entity == null ? null : entity.getEntityType(),
                entity == null ? null : entity.getLocation(), ioAction.getCount(),
                ioAction.getSize());
    }

    public void notifyProcessResult(String taskId, String resultPort, byte[] data) {
        String text;
        try {
            text = unzip(data);
        } catch (IOException e) {
            logger.warn("Process result: task={}, port={}: {} bytes that are not GZIP data ({})",
                    taskId, resultPort, data == null ? 0 : data.length, e.getMessage());
            return;
        }
        logger.info("Process result: task={}, port={}, rows:\n{}", taskId, resultPort, text);
    }

    public void notifyOperatorFinished(OperatorTracker tracker) {
        if (tracker == null) {
            return;
        }
        StringBuilder ports = new StringBuilder();
        for (PortTracker portTracker : tracker.getPortTrackers()) {
            if (ports.length() > 0) {
                ports.append(", ");
            }
            ports.append(String.format("%s[packets=%d, rows=%d, maxCached=%d, rate=%.2f/s]",
                    portTracker.getName(), portTracker.getPacketCount(),
                    portTracker.getProcessedCount(), portTracker.getMaxCachedCount(),
                    portTracker.getInputRate()));
        }
        StringBuilder features = new StringBuilder();
        for (FeatureState featureState : tracker.getFeatureStates()) {
            if (features.length() > 0) {
                features.append(", ");
            }
            features.append(featureState.getName()).append('=').append(featureState.getValue());
        }
        logger.info("Operator finished: task={}, id={}, parent={}, alias={}, state={},"
                + " duration={}ms, ports=[{}], features=[{}], error={}",
                tracker.getTaskId(), tracker.getOperatorId(), tracker.getParentId(),
                tracker.getOperatorAlias(), tracker.getState(), tracker.getDuration(), ports,
                features, tracker.getErrorMessage());
    }

    public void notifyProcessFinished(GeerResult result) {
        if (result == null) {
            return;
        }
        logger.info("Process finished: task={}, state={}, end={}, log={} bytes, error={}",
                result.getTaskId(), result.getRunningState(), result.getEndTime(),
                result.getLog() == null ? 0 : result.getLog().length, result.getErrorMessage());
    }

    protected String unzip(byte[] data) throws IOException {
        if (data == null) {
            return "";
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
