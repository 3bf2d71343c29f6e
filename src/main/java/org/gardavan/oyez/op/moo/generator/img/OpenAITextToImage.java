/*
 * Turns text prompts from an input row set into generated images by handing the work to a Python
 * script loaded from the classpath. presetAttributes reads the configuration, and
 * operatorInitialize then compiles the output-name pattern, so the pattern must be set before
 * initialization. readData turns each incoming row into a pair of prompt and output file name.
 * writeOut rewrites each result row into a stream with its byte length and image metadata before
 * passing it on. The image count and size string reach the script side through
 * getRunningParameters, and the width parsed from the size string is reused as both image
 * dimensions.
 */
package org.gardavan.oyez.op.moo.generator.img;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebPythonOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.util.io.PathUtils;

@OpDefiner(name = "OpenAITextToImage",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(
                        name = "envDeps",
                        value = "python"
                ),
                @TagPair(
                        name = "language",
                        value = "python"
                ),
                @TagPair(
                        name = "opCats",
                        value = "aigc,img"
                )
        },
        inputPorts = @Port(
                name = "dataIn",
                flowDataType = "/",
                option = true
        ),
        outputPorts = @Port(
                name = "streamOut",
                flowDataType = "/dataStream",
                option = true
        ),
        parameters = "<parameters/>",
        compoxes = { }
)
public class OpenAITextToImage extends AbstractWebPythonOperator {

    // Name of the column holding the prompt; presetAttributes rejects an empty value.
    protected String contentColumn;
    // Position of contentColumn in the current input, refreshed by bindColumnIndex on every
    // readData call.
    protected int contentColumnIndex;
    protected String outputNamePattern;
    // Compiled form of outputNamePattern, evaluated against each row to name the produced image.
    protected Operand onpOperator;
    protected int number = 1;

    protected String size;
    // Width parsed from the leading part of size, e.g. 512 for "512x512"; writeOut reports it as
    // both width and height.
    protected int sideLength = 0;

    /**
     * 构造函数
     *
     * @param operatorMetadata
     * @param parent
     * @param engineContext
     */
    public OpenAITextToImage(FlowNodeMetadata operatorMetadata,
                             FlowNode parent,
                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.scriptFile = "classpath:openaiImageGen.py";
    }

    @Override
    public Map<String, Object> getRunningParameters() {
        Map<String, Object> runningParameters
                = super.getRunningParameters();
        // Adds the image count and the raw size string to the inherited parameters under the keys
        // maxNewImages and imgSize.
        runningParameters.put("maxNewImages", number);
        runningParameters.put("imgSize", size);
        return runningParameters;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // The prompt column is mandatory; an empty name raises the localized 00000002 message with
        // this operator's alias and the parameter name.
        this.contentColumn = this.parameters.getParameterValue("columnName", "");
        if (this.contentColumn.isEmpty()) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
                    "00000002.msg",
                    this.alias,
                    new Object[]{
                            "columnName"
                    }));
        }
        this.outputNamePattern = this.parameters.getParameterValue("outputNamePattern");
        this.number = parameters.getParameterValueAsInt("maxNewImages", 1);
        this.size = parameters.getParameterValue("imgSize", "256x256");
        // Takes the digits before the first 'x' as the side length: "256x256" gives inx 3 and
        // sideLength 256.
        int inx = size.indexOf('x');
        this.sideLength = Integer.valueOf(size.substring(0, inx));
    }

    @Override
    protected void operatorInitialize() {
        try {
            // Compiles the name pattern before the parent's initialization runs; a pattern that
            // fails to parse is rethrown as an unchecked SengeeRuntimeException.
            onpOperator = ExpressionFactory.createExpression(outputNamePattern);
        } catch (MoqlException e) {
            throw new SengeeRuntimeException(e);
        }
        super.operatorInitialize();
    }

    protected String buildOutputFileName(Map<String, Object> rowMap) {
        // Evaluates the pattern with the row's column values as entities and keeps only the
        // file-name part of the result via PathUtils.
        String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
        return PathUtils.getFileName(fileName);
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        this.contentColumnIndex = columnSetMetadata.getColumnIndex(this.contentColumn);
        // -1 means the input has no column of that name, which stops processing with an error
        // naming the column.
        if (this.contentColumnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", this.contentColumn));
        }
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // The input layout is ignored; output always uses the standard data-stream layout.
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null read from the parent is passed straight through.
        if (null == plRowSet) {
            return null;
        }
        List<String[]> prompts = new LinkedList<String[]>();
        // Binding on every read lets each row set carry its prompt column at a different position.
        bindColumnIndex(plRowSet.getColumnSetMetadata());
        for (Object[] row : plRowSet.getRows()) {
            Object[] out = new Object[2];
            // The prompt is the cell's string form and the file name comes from the whole row, so
            // each list entry is {prompt, fileName}.
            String prompt = String.valueOf(row[this.contentColumnIndex]);
            Map<String, Object> rowMap = plRowSet.toMap(row);
            String[] r = new String[]{
                    prompt,
                    buildOutputFileName(rowMap)
            };
            prompts.add(r);
        }
        return prompts;
    }

    @Override
    public void writeOut(String portName, List<Object[]> rows) {
        for (Object[] row : rows) {
            // Each row arrives with raw image bytes in slot 1; they are replaced by a stream over
            // the same bytes, and slot 2 receives their length, e.g. 40000 for a 40000-byte image.
            byte[] bytes = (byte[]) row[1];
            row[1] = new ByteArrayInputStream(bytes);
            row[2] = bytes.length;
            //type
            Map<String, Object> meta = new HashMap<>();
            // Slot 5 gets a fresh metadata map per row that marks the stream as png with square
            // dimensions of sideLength.
            meta.put(SengeeOperatorConstants.STREAM_META_TYPE, "png");
            //width
            meta.put(SengeeOperatorConstants.IMAGE_META_WIDTH,
                    this.sideLength);
            //height
            meta.put(SengeeOperatorConstants.IMAGE_META_HEIGHT,
                    this.sideLength);
            row[5] = meta;
        }
        super.writeOut(portName, rows);
    }
}
