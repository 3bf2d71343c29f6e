/*
 * Runs a Python OCR script over stream rows and tells it which language to use: either one fixed
 * language from the parameters or a language read from each row's stream metadata.
 * presetAttributes reads the mode flag first, then only the setting that mode needs. In fixed mode
 * createScriptContext puts the language in its context; in column mode buildScriptContext adds it
 * for each row. Output rows always use block metadata, whatever the input columns are.
 */
package org.gardavan.oyez.op.processing.stream.extractor;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.thint.paddle.AbstractPaddle4StreamOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "PaddleOCRExtractor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "envDeps", value = "python"),
        @TagPair(name = "language", value = "python")}, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, outputPorts = {
        @Port(name = "blockOut", flowDataType = "/streamBlock", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class PaddleOCRExtractor extends AbstractPaddle4StreamOperator {
    // Decides which of langType and langTypeTag gets set; the other stays null.
    protected boolean columnMode = false;

    protected String langType;

    protected String langTypeTag;

    public PaddleOCRExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent,
                              EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // The script is resolved from the classpath, not the file system.
        scriptFile = "classpath:paddleOCR.py";
    }

    protected void buildFeatureStates() {
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        columnMode = parameters.getParameterValueAsBoolean("columnMode", false);
        if (!columnMode) {
            langType = parameters.getParameterValue("langType", "cn");
        } else {
            langTypeTag = parameters.getParameterValue("langTag", SengeeOperatorConstants.STREAM_META_LANGUAGE);
        }
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The input metadata argument is ignored.
        return ColumnSetMetadataLibrary.createBlockMetadata(false);
    }

    protected Map<String, Object> createScriptContext() {
        Map<String, Object> scriptContext = new HashMap<>();
        if (!columnMode) {
            scriptContext.put("langType", langType);
        }
        return scriptContext;
    }

    @Override
    protected Map<String, Object> buildScriptContext(Map<String, Object> row) {
        Map<String, Object> scriptContext = super.buildScriptContext(row);
        if (columnMode) {
            // in column mode the language comes from the row's stream metadata
            Map<String, Object> streamMetas = (Map<String, Object>) row.get("streamMetas");
            String lang = (String) streamMetas.get(langTypeTag);
            // A row whose metadata lacks the tag falls back to "cn", the same default fixed mode
            // uses.
            if (lang == null) {
                lang = "cn";
            }
            scriptContext.put("langType", lang);
        }
        return scriptContext;
    }
}
