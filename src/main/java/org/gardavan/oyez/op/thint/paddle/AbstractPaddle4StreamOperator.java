/*
 * Paddle operator base for rows that carry a data stream: for each row, the stream is written to a
 * temporary file and its path is given to the script under the targetFile key.
 */
package org.gardavan.oyez.op.thint.paddle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;

public abstract class AbstractPaddle4StreamOperator
        extends AbstractPaddleOperator {

    public static final String TARGET_FILE = "targetFile";

    public AbstractPaddle4StreamOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected Map<String, Object> buildScriptContext(Map<String, Object> row) {
        // Each row is expected to hold the stream's name under streamName and the stream itself
        // under dataStream.
        String streamName = (String) row.get("streamName");
        InputStream inputStream = (InputStream) row.get("dataStream");
        String filePath = null;
        try {
            filePath = store2Temp(streamName, inputStream);
            // The shared scriptContext map is changed in place and returned, so each row
            // overwrites the previous row's targetFile entry.
            scriptContext.put(TARGET_FILE, filePath);
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Write temp file '%s' failed!", filePath), e);
        } finally {
            // The stream is closed whether or not the write succeeded, and errors from closing it
            // are ignored.
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return scriptContext;
    }
}
