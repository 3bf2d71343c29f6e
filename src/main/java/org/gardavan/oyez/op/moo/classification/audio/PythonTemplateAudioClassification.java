/*
 * Audio classification operator on the Python-template pipeline base. presetAttributes adds top_k,
 * which defaults to 5, to the shared model settings. readData takes the first row of the input row
 * set, whose column 0 holds a stream name and column 1 an InputStream, and resolves it to a file
 * path through getAudioName. The output uses the stream-classification column layout.
 */
package org.gardavan.oyez.op.moo.classification.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public class PythonTemplateAudioClassification extends AbstractPtePipeline {

    public PythonTemplateAudioClassification(
            FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary
                .createStreamClassificationMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // top_k is always present in the map, unlike the optional pipeline settings, which are
        // left out when unset.
        modelParamMap.put("top_k",
                parameters.getParameterValueAsInt("top_k", 5));
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (null == plRowSet) {
            return null;
        }

        // Only the first row is read; any further rows in the set are not used here.
        Object[] row = plRowSet.getRow(0);
        String streamName = (String) row[0];
        InputStream is = (InputStream) row[1];
        try {
            return getAudioName(streamName, is);
        } catch (IOException e) {
            // Both the file check and temp storage can fail with IOException, which is rewrapped
            // with the stream name in the message.
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", row[0]), e);
        }
    }

    // Uses the stream name directly when it is an existing file, otherwise stores the stream to a temp file.
    protected String getAudioName(String streamName, InputStream is)
            throws IOException {
        // The name is treated as a filesystem path; for example, "clip.wav" that exists in the
        // working directory is returned unchanged.
        File file = new File(streamName);
        if (file.exists()) {
            try {
                // The stream is closed because it will not be read on this path. A failure to
                // close is ignored, so the existing path is still returned.
                is.close();
            } catch (IOException e) {
            }
            return streamName;
        }
        // For names that are not existing files, the path comes from store2Temp, which is given
        // both the name and the open stream.
        return store2Temp(streamName, is);
    }
}
