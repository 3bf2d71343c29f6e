/*
 * Builds the image detection operator that runs on a local pipeline. Its output schema is the 2-D
 * region feature layout with text content. Each read takes the first row of the incoming row set,
 * treats column 0 as the stream name and column 1 as an InputStream, and returns the name together
 * with the stream's contents.
 */
package org.gardavan.oyez.op.moo.detection.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.StreamContentType;
import org.gardavan.util.io.InputStreamUtils;

/**
 * 基于Python本地化模型的图像检测Pipeline算子模板
 *
 */
public class PythonTemplateImageDetection extends AbstractPtePipeline {

    public PythonTemplateImageDetection(FlowNodeMetadata operatorMetadata,
                                        FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createD2RegionFeatureMetadata(StreamContentType.TEXT);
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null row set from the parent is passed on as null instead of being unpacked.
        if (null == plRowSet) {
            return null;
        }
        // Only the first row is used; any later rows in the same row set are ignored.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            // The IOException is kept as the cause, and the message names the stream from column
            // 0.
            throw new OperationRuntimeException(String.format(
                    "Read stream '%s' failed!", row[0]), e);
        }
    }
}
