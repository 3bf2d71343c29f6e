/*
 * Defines a flow operator that runs the classpath script df_faceDetection.py through the inherited
 * Python image-segmentation template and emits image-detection rows. presetAttributes adds sizing,
 * detector and grayscale options to the inherited modelParamMap. createOutputColumnSetMetadata
 * fixes the output layout. readData turns the first input row into a label and its fully read
 * bytes.
 */
package org.gardavan.oyez.op.moo.detection.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.segmentation.img.PythonTemplateImageSegmentation;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "DeepFaceSegmentation", type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python"),
                @TagPair(name = "opCats", value = "splitter,img")},
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream", option = false)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/detection/image", option = true)
        },
        parameters = {
                "<parameters/>"
        },
        compoxes = {
        }
)
public class DeepFaceDetection extends PythonTemplateImageSegmentation{
    public DeepFaceDetection(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is set after super(...) returns, so the superclass constructor runs before this
        // path is in place.
        scriptFile = "classpath:df_faceDetection.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Called first so that the entries below override any inherited keys of the same name.
        super.presetAttributes(groupParameter);
        // 参数width 和 height设置为不可空
        modelParamMap.put("width", parameters.getParameterValueAsInt("width"));
        // Unlike the options below, width and height are read with no fallback value.
        modelParamMap.put("height", parameters.getParameterValueAsInt("height"));
        modelParamMap.put("detector_backend", parameters.getParameterValue("detector_backend","opencv"));
        modelParamMap.put("enforce_detection",parameters.getParameterValueAsBoolean("enforce_detection",true));
        modelParamMap.put("align", parameters.getParameterValueAsBoolean("align", true));
        // grayscale defaults to false, the other flags default to true, and the backend defaults
        // to opencv.
        modelParamMap.put("grayscale", parameters.getParameterValueAsBoolean("grayscale", false));
    }

    // Returns the library's image-detection layout and ignores the incoming column set.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createImageDetectionMetadata();
    }

    public Object readData(String portName) {
        PlRowSet plRowSet = readPlRowSetData(portName);
        if (plRowSet == null) {
            return null;
        }

        // Only the first row is used, and column 1 must be an InputStream or the cast fails.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            // Yields a two-element array of column 0 and the stream's bytes. A null row set has
            // already returned null above.
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
