/*
 * Image analysis operator built on the Python-template pipeline base. presetAttributes adds an
 * optional label list to the shared model settings. readData turns the first row of an input row
 * set into a two-element array: the stream name and the stream's full contents. The output always
 * uses the stream-analysis column layout.
 */
package org.gardavan.oyez.op.moo.analyzation.img;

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
import org.gardavan.util.io.InputStreamUtils;

public class PythonTemplateImageAnalyzation extends AbstractPtePipeline {

    public PythonTemplateImageAnalyzation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Labels are read from the passed groupParameter rather than from parameters. They are
        // split on commas without trimming, so "cat, dog" yields "cat" and " dog", and the map
        // holds a String[].
        String value = groupParameter.getParameterValue("labels", "");
        if(!value.isEmpty()){
            modelParamMap.put("labels", value.split(","));
        }
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // The incoming metadata is ignored; the output layout is fixed.
        return MooColumnSetMetadataLibrary
                .createStreamAnalyzationMetadata();
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (null == plRowSet) {
            return null;
        }

        // Only row 0 is used; column 0 is expected to hold the stream name and column 1 an
        // InputStream.
        Object[] row = plRowSet.getRow(0);
        InputStream stream = (InputStream) row[1];
        try {
            Object[] result = new Object[2];
            result[0] = row[0];
            result[1] = InputStreamUtils.readInputStream(stream, -1);
            return result;
        } catch (IOException e) {
            // Read failures are rethrown as an unchecked operation error that names the stream
            // from column 0.
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
