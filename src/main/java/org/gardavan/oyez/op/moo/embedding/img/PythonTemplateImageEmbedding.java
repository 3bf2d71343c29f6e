/*
 * Builds the image embedding operator that runs on a local pipeline and outputs stream embedding
 * metadata with float values. presetAttributes copies the modelName parameter into modelParamMap,
 * and getRunningParameters hands that same map out as the model's running parameters. readData
 * takes the first row of each input row set, with column 0 as the stream name and column 1 as an
 * InputStream, and returns the name with the stream's contents.
 */
package org.gardavan.oyez.op.moo.embedding.img;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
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

/**
 * 基于Python本地化模型的图像向量化Pipeline算子模板
 *
 *
 */
public class PythonTemplateImageEmbedding extends AbstractPtePipeline {

    /**
     * Holds only modelName; it stays empty until presetAttributes runs.
     */
    protected Map<String, Object> modelParamMap;

    public PythonTemplateImageEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                        EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.modelParamMap = new HashMap<String, Object>();
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createStreamEmbeddingMetadata(1,
                DataTypeUtils.FLOAT_TYPE);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // getRunningParameters only shows this entry after presetAttributes has run.
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));
    }

    @Override
    public Map<String, Object> getRunningParameters() {
        // Returns the live map rather than a copy, so changes made by callers show up here.
        return modelParamMap;
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null row set from the parent is passed on as null.
        if (null == plRowSet) {
            return null;
        }
        // Only the first row is read; any further rows are ignored.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            // Only the stream name goes into the message; the IOException is not attached as the
            // cause here.
            throw new OperationRuntimeException(String.format(
                    "Read stream '%s' failed!", row[0]));
        }
    }
}
