/*
 * Runs image segmentation through a Python-template pipeline and emits rows shaped by the image
 * segmentation metadata. The readData override turns the first row of a port's row set into a
 * two-element array: the value from column 0, then all bytes read from the InputStream in column
 * 1.
 */
package org.gardavan.oyez.op.moo.segmentation.img;

import java.io.IOException;
import java.io.InputStream;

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
 * 基于python模板的图像分割
 * 
 * <python-template-image-segmentation></python-template-image-segmentation>
 */
public class PythonTemplateImageSegmentation extends AbstractPtePipeline
{

    public PythonTemplateImageSegmentation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return MooColumnSetMetadataLibrary.createImageSegmentationMetadata();
    }

    @Override
    public Object readData(String portName)
    {
        // A null row set from the parent is passed on as null.
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }

        // Only row 0 is used; any further rows in the set are ignored.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            Object[] result = new Object[2];
            result[0] = row[0];
            result[1] = InputStreamUtils.readInputStream(is, -1);
            return result;
        }
        catch (IOException e) {
            // The message names the stream by column 0 of the row, and the IOException is kept as
            // the cause.
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
