/*
 * Defines a flow operator that runs the classpath script df_faceAnalyzation.py through the
 * inherited Python image-analysis template. presetAttributes reshapes the inherited modelParamMap
 * into the keys this script receives. createOutputColumnSetMetadata describes the output rows.
 * readData turns the first input row into a label and its fully read bytes.
 */
package org.gardavan.oyez.op.moo.analyzation.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.base.types.DataType;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(
        name = "DeepFaceAnalyzation",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python"),
                @TagPair(name = "opCats", value = "analyzation,img")},
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream", option = false)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/analyzation/stream", option = true)
        },
        parameters = {
                "<parameters/>"
        },
        compoxes = {
        }
)
public class DeepFaceAnalyzation extends PythonTemplateImageAnalyzation{
    public DeepFaceAnalyzation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is assigned after super(...) returns, so the superclass constructor runs before
        // this field holds the script path.
        scriptFile = "classpath:df_faceAnalyzation.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.remove("modelName");//faceAnalyzation模型没有modelName
        // The labels entry moves to the key actions. If no labels entry existed, remove yields
        // null and actions is stored as null. A value that is not a String[] fails the cast.
        String[] labels = (String[]) modelParamMap.remove("labels");
        modelParamMap.put("actions",labels);
        // When unset, detector_backend defaults to opencv, and enforce_detection and align default
        // to true.
        modelParamMap.put("detector_backend", parameters.getParameterValue("detector_backend","opencv"));
        modelParamMap.put("enforce_detection",parameters.getParameterValueAsBoolean("enforce_detection",true));
        modelParamMap.put("align", parameters.getParameterValueAsBoolean("align", true));
    }

    // The incoming column set is ignored. The output is the stream-analysis layout plus one
    // column, region, of the 2D region type.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata outputColumnSetMetadata = MooColumnSetMetadataLibrary.createStreamAnalyzationMetadata();

        DataType dataType = MooColumnSetMetadataLibrary.buildD2RegionType();
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("region");
        columnMetadata.setType(dataType);
        outputColumnSetMetadata.addColumn(columnMetadata);

        return outputColumnSetMetadata;
    }

    public Object readData(String portName) {
        PlRowSet plRowSet = readPlRowSetData(portName);
        if (plRowSet == null) {
            return null;
        }

        // Only the first row is read. Column 0 is the label used in the error message, and column
        // 1 must be an InputStream or the cast fails.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            // Returns a two-element array of column 0 and the stream's bytes. A null row set has
            // already returned null above.
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
