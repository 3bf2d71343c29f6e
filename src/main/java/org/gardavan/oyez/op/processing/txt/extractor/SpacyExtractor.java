/*
 * Configures a script-driven text extraction step. It reads the column, language and
 * entity-recognition flag from its parameters, passes them to the inherited script runner in one
 * context map, and derives the output columns from the same values. The constructor fixes the
 * script resource. createScriptContext reads the fields that presetAttributes fills, so the
 * parameters must be set before the base class initializes the operator.
 */
package org.gardavan.oyez.op.processing.txt.extractor;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.thint.spacy.AbstractSpacyOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.processing.txt.extractor.SpacyExtractorDescriptor;

@OpDefiner(name = "MultiLangEntityExtractor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "envDeps", value = "python"),
        @TagPair(name = "language", value = "python") }, inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = true), parameters = "<parameters></parameters>", compoxes = {})
public class SpacyExtractor extends AbstractSpacyOperator {
    // Key under which the composed model name goes into the script context.
    public static String LANG_MODEL = "langModel";
    public static String MODEL_SUFFIX = "core_web_trf";

    protected String columnName;
    protected String lang;
    protected boolean ner;

    public SpacyExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent,
                          EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:spacyNer.py";
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        columnName = groupParameter.getParameterValue("columnName");
        lang = groupParameter.getParameterValue("lang", "en");
        // Entity recognition defaults to on; when it is off, no entities key is put in the context
        // and the descriptor receives false.
        ner = groupParameter.getParameterValueAsBoolean("ner", true);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return SpacyExtractorDescriptor.createOutputColumnSetMetadata(columnName, columnSetMetadata, ner);
    }

    @Override
    protected Map<String, Object> createScriptContext() {
        Map<String, Object> scriptContext = new HashMap<>();
        scriptContext.put("columnName", columnName);
        // The model name is the language code joined to the suffix, e.g. the default lang "en"
        // gives "en_core_web_trf".
        scriptContext.put(LANG_MODEL, String.format("%s_%s", lang, MODEL_SUFFIX));
        scriptContext.put("ner", ner);

        // Output key names are derived from the input column: column "text" gives "text_terms"
        // and, only when ner is true, "text_entities".
        scriptContext.put("terms", String.format("%s_%s", columnName, "terms"));
        if (ner) {
            scriptContext.put("entities", String.format("%s_%s", columnName, "entities"));
        }
        return scriptContext;
    }

    // The same context is shared by every row.
    @Override
    protected Map<String, Object> buildScriptContext(Map<String, Object> row) {
        // Returns the map built once in operatorInitialize and ignores the row, which is null in
        // batch mode.
        return scriptContext;
    }
}
