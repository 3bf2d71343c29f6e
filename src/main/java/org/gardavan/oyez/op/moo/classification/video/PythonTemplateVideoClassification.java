/*
 * Turns each incoming video stream into a file path for a Python pipeline. readData replaces the
 * row set read from the port with that path string. presetAttributes adds top_k to the model
 * parameters. The output schema is fixed whatever the input.
 */
package org.gardavan.oyez.op.moo.classification.video;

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

public class PythonTemplateVideoClassification extends AbstractPtePipeline {

    public PythonTemplateVideoClassification(FlowNodeMetadata flowNodeMetadata, FlowNode flowNode, EngineContext engineContext) {
        super(flowNodeMetadata, flowNode, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata){
        return MooColumnSetMetadataLibrary.createStreamClassificationMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // top_k falls back to 5 when the parameter is not set.
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 5));
    }

    @Override
    public Object readData(String inputPortName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(inputPortName);
        // A null read from the port is passed on unchanged.
        if (plRowSet == null) {
            return null;
        }
        // Only the first row is used; cell 0 holds the stream name and cell 1 the open stream.
        Object[] row = plRowSet.getRow(0);
        String streamName = (String)row[0];
        InputStream is = (InputStream)row[1];
        try {
            return getVideoName(streamName, is);
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", row[0]), e);
        }

    }

    /**
     * Uses the stream name directly when it is an existing local file,
     * otherwise stores the stream into a temporary file.
     */
    protected String getVideoName(String streamName, InputStream is) throws IOException {
        File file = new File(streamName);
        if (file.exists()) {
            try {
                // The local file is used instead, so the stream is closed. A failed close is
                // ignored because the path is still valid.
                is.close();
            } catch (IOException e) {

            }
            return streamName;
        }
        return store2Temp(streamName, is);
    }

}
