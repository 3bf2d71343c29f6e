/*
 * Reads one upstream row set in which each row describes a file stream (URL, size, modification
 * time, owner, extra metadata), opens each URL through a file broker from the engine context, and
 * hands the open stream and its metadata map to a subclass for parsing. Streams are handled one
 * row at a time, and each is closed after its row is processed, whether or not it succeeded. A
 * row's failure goes to reportErrorAndRun, which decides whether the loop continues or the whole
 * operation is interrupted. Subclasses supply the per-stream parsing and the entity type, and can
 * use createPlRowSet and reportIOAction while parsing.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.port.OyezPortHelper;
import org.gardavan.oyez.util.EngineContextUtils;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.GoodeeOpConstants;
import org.gardavan.sengee.opa.InputStreamEntry;

public abstract class AbstractGdStreamReader extends BaseReaderOperator {
    /**
     * Set by presetAttributes, where zero or negative means no limit, e.g. a missing parameter
     * defaults to 0 and becomes Integer.MAX_VALUE, while 500 stays 500.
     */
    protected int maxSize = 0;

    public AbstractGdStreamReader(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one port on each side is required; the cached inputPort is what innerOperate
        // reads from.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        maxSize = parameters.getParameterValueAsInt("maxSize", 0);
        if (maxSize <= 0) {
            maxSize = Integer.MAX_VALUE;
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void innerOperate() {
        // The whole upstream row set is read once; fromOpId names the upstream operator and is
        // passed down so subclasses can attribute IO reports to it.
        PlRowSet rowSet = inputPort.read();
        String fromOpId = OyezPortHelper.getFromOperatorId(rowSet);
        for (Object[] row : rowSet.getRows()) {
            // Termination is checked between rows, so a stop request skips the remaining streams
            // but never cuts one off midway.
            if (getEngineContext().isTermination()) {
                return;
            }
            InputStreamEntry inputStreamEntry = null;
            try {
                inputStreamEntry = trans2InputStreamEntry(row);
                Map<String, Object> streamMetas = toStreamMetas(
                        inputStreamEntry);
                innerOperate(fromOpId, inputStreamEntry, streamMetas);
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            } finally {
                // The entry stays null when building it threw, so there is nothing to close; close
                // errors are ignored so they don't replace the row's own outcome.
                if (inputStreamEntry != null
                        && inputStreamEntry.getInputStream() != null) {
                    try {
                        inputStreamEntry.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Size and time are added only when positive and owner only when non-null, e.g. a size of 0
     * leaves no size key; the entry's own metadata is added last, so it overrides these keys on a
     * clash.
     */
    protected Map<String, Object> toStreamMetas(
            InputStreamEntry inputStreamEntry) {
        Map<String, Object> streamMetas = new HashMap<String, Object>();
        if (inputStreamEntry.getStreamSize() > 0) {
            streamMetas.put(GoodeeOpConstants.STREAM_META_SIZE,
                    inputStreamEntry.getStreamSize());
        }
        if (inputStreamEntry.getLastModifiedTime() > 0) {
            streamMetas.put(GoodeeOpConstants.STREAM_META_LAST_MODIFIED_TIME,
                    inputStreamEntry.getLastModifiedTime());
        }
        if (inputStreamEntry.getOwner() != null) {
            streamMetas.put(GoodeeOpConstants.STREAM_META_OWNER,
                    inputStreamEntry.getOwner());
        }
        if (inputStreamEntry.getStreamMetas() != null) {
            streamMetas.putAll(inputStreamEntry.getStreamMetas());
        }
        return streamMetas;
    }

    /**
     * The stream is closed as soon as this returns, so the subclass must finish reading it before
     * returning.
     */
    protected abstract int innerOperate(String fromOpId,
            InputStreamEntry inputStreamEntry, Map<String, Object> streamMetas);

    // Row layout: url, size, last modified time, owner, stream metas.
    protected InputStreamEntry trans2InputStreamEntry(Object[] data) {
        // The URL in column 0 names the entry and is opened immediately, before the other columns
        // are parsed.
        InputStreamEntry inputStreamEntry = new InputStreamEntry(
                (String) data[0]);
        inputStreamEntry.setInputStream(getInputStream((String) data[0]));
        if (data[1] != null) {
            // Any value whose text parses as a long is accepted, e.g. Integer 42 or the string
            // "42" both give 42L.
            inputStreamEntry.setStreamSize(Long.valueOf(data[1].toString()));
        }
        if (data[2] != null) {
            inputStreamEntry
                    .setLastModifiedTime(Long.valueOf(data[2].toString()));
        }
        inputStreamEntry.setOwner((String) data[3]);
        inputStreamEntry.setStreamMetas((Map<String, Object>) data[4]);
        return inputStreamEntry;
    }

    protected InputStream getInputStream(String url) {
        // The broker is chosen by the URL's broker part; a null broker or an IOException on open
        // becomes an OperationRuntimeException naming the URL.
        UFL ufl = new UFL(url);
        UniformFileBroker fileBroker = EngineContextUtils
                .getFileBroker(getEngineContext(), ufl.getBrokerUrl());
        if (fileBroker == null) {
            throw new OperationRuntimeException(String.format(
                            "The file broker of '%s' is null!",
                            ufl.getBrokerUrl()));
        }
        try {
            UniformFile uniformFile = fileBroker.openFile(ufl);
            return uniformFile.getInputStream();
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Open file '%s' failed!!", ufl.getUfl()));
        }
    }

    protected PlRowSet createPlRowSet(InputStreamEntry inputStreamEntry,
            ColumnSetMetadata columnSetMetadata) {
        // Each produced row set is named after the stream it came from.
        return new GeneralPlRowSet(inputStreamEntry.getStreamName(),
                columnSetMetadata);
    }

    protected void reportIOAction(String fromOpId,
            InputStreamEntry streamEntry, ColumnSetMetadata columnSetMetadata,
            int rows) {
        // Streams without a name are not reported; the entity type comes from the subclass.
        if (streamEntry.getStreamName() != null) {
            super.reportIOAction(fromOpId, IOType.INPUT, MediaType.FILE,
                    getEntityType(streamEntry.getStreamName()),
                    streamEntry.getStreamName(), columnSetMetadata, rows,
                    streamEntry.getStreamSize());
        }
    }

    protected abstract String getEntityType(String streamName);
}
