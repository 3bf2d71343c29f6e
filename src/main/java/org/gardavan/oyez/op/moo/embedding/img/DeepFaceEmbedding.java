/*
 * Defines a flow operator that computes image embeddings by running the classpath script
 * df_faceEmbedding.py through the inherited Python image-embedding template. presetAttributes
 * extends the inherited modelParamMap with detection and normalization options.
 * createOutputColumnSetMetadata describes an output row holding an embedding plus a region.
 * readData converts the first input row into a label and its fully read bytes.
 */
package org.gardavan.oyez.op.moo.embedding.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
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

/**
 * Registers one required input port, streamIn, and one optional output port, embeddingOut.
 */
@OpDefiner(
        name = "DeepFaceEmbedding",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python"),
                @TagPair(name = "opCats", value = "embedding,img")},
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream", option = false)
        },
        outputPorts = {
                @Port(name = "embeddingOut", flowDataType = "/embedding/stream", option = true)
        },
        parameters = {
                "<parameters/>"
        },
        compoxes = {
        }
)
public class DeepFaceEmbedding extends PythonTemplateImageEmbedding{

    public DeepFaceEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is assigned after super(...) returns, so the superclass constructor runs before
        // this path is set.
        scriptFile = "classpath:df_faceEmbedding.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Runs before the puts so that these four keys replace any inherited entries of the same
        // name.
        super.presetAttributes(groupParameter);
        modelParamMap.put("detector_backend", parameters.getParameterValue("detector_backend", "opencv"));
        modelParamMap.put("enforce_detection", parameters.getParameterValueAsBoolean("enforce_detection", true));
        modelParamMap.put("align", parameters.getParameterValueAsBoolean("align", true));
        // normalization falls back to base. The detector options default to opencv, true and true.
        modelParamMap.put("normalization", parameters.getParameterValue("normalization", "base"));
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The incoming column set is ignored. The layout comes from the library with FLOAT_TYPE
        // elements and then gains a region column below.
        ColumnSetMetadata outputColumnSetMetadata = MooColumnSetMetadataLibrary.createStreamEmbeddingMetadata(1,
                DataTypeUtils.FLOAT_TYPE);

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

        // Reads only row 0. Column 0 labels the stream, and column 1 must be an InputStream.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            // An IOException is rethrown as an OperationRuntimeException that names column 0.
            return new Object[]{row[0], InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
