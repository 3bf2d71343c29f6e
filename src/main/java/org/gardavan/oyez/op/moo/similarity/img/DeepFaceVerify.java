/*
 * Defines a flow operator that compares images by running the classpath script df_faceVerify.py
 * through the inherited Python image-similarity template. It takes two required inputs, srcIn and
 * streamIn. presetAttributes adds detector, metric and normalization options to the inherited
 * modelParamMap. getSimColumn names the result column. readData turns the first row of either port
 * into a label and its fully read bytes.
 */
package org.gardavan.oyez.op.moo.similarity.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(
        name = "DeepFaceVerify",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python"),
                @TagPair(name = "opCats", value = "similarity,stream,img")},
        inputPorts = {
                @Port(name = "srcIn", flowDataType = "/dataStream", option = false),
                @Port(name = "streamIn", flowDataType = "/dataStream", option = false)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/similarity/img", option = true)
        },
        parameters = {
                "<parameters/>"
        },
        compoxes = {
        }
)
public class DeepFaceVerify extends PythonTemplateImageSimilarity{

    public DeepFaceVerify(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is set after super(...) returns, so the superclass constructor runs before this
        // path is assigned.
        scriptFile = "classpath:df_faceVerify.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Called first so that the keys below replace inherited entries of the same name.
        super.presetAttributes(groupParameter);
        modelParamMap.put("detector_backend", parameters.getParameterValue("detector_backend", "opencv"));
        // distance_metric defaults to cosine, normalization defaults to base, and detector_backend
        // defaults to opencv.
        modelParamMap.put("distance_metric", parameters.getParameterValue("distance_metric", "cosine"));
        modelParamMap.put("enforce_detection", parameters.getParameterValueAsBoolean("enforce_detection", true));
        modelParamMap.put("align", parameters.getParameterValueAsBoolean("align", true));
        modelParamMap.put("normalization", parameters.getParameterValue("normalization", "base"));
    }

    protected String getSimColumn() {
        return "distance";
    }

    public Object readData(String portName) {
        PlRowSet plRowSet = readPlRowSetData(portName);
        if (plRowSet == null) {
            return null;
        }

        // Both ports are handled the same way. Only row 0 is read, column 1 must be an
        // InputStream, and a null row set yields null.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            // Read failures surface as unchecked exceptions that name the column 0 value.
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
