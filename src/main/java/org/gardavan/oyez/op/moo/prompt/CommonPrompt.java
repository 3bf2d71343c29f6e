/*
 * Turns each input row into one prompt string built from a stored prompt template.
 * presetAttributes loads the template text and the variable-to-column mappings. The first
 * innerOperate call then binds each variable to a column index in the incoming row set. For every
 * row, the prompt is either emitted unchanged or has its context variables filled from that row's
 * values. Each result is written as its own one-column row set.
 */
package org.gardavan.oyez.op.moo.prompt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.moo.prompt.CommonPromptDescriptor;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.PromptTemplateEntry;
import org.gardavan.sengee.service.PromptTemplateService;
import org.gardavan.sengee.variable.VariableUtils;

@OpDefiner(name = "CommonPrompt", type = "Processing", version = "1.0", //
                computionFramework = "oyez", //
                inputPorts = @Port(name = "dataIn", flowDataType = "/",option = false), //
                outputPorts = @Port(name = "promptOut", flowDataType = "/prompt",option = true), //
                parameters = "", //
                compoxes = {})
public class CommonPrompt extends BaseProcessOperator {
    // Pattern taken from the template JSON's "prompt" member. It is emitted as is when no
    // variables are mapped, and otherwise used as the pattern for substitution.
    protected String prompt;
    // Maps each context variable name to the name of the input column that supplies its value.
    // When this map is empty, every row yields the unmodified prompt.
    protected Map<String, String> contextVariableMap;
    /**
     * 上下文变量名字：上下文变量值索引
     */
    protected Map<String, Integer> contextVariableIndexMap;

    public CommonPrompt(FlowNodeMetadata operatorMetadata,
                    FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
                    ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createPromptMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                    int rowIndex, Object[] row) {
        return new Object[0];
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        readPrompt(groupParameter);
        contextVariableMap = CommonPromptDescriptor
                        .readCtxVarMappings(alias, parameters);
        // Starts empty so that the first innerOperate call performs the binding, because
        // bindContextVariableIndexes treats a non-empty map as already bound.
        contextVariableIndexMap = new HashMap<String, Integer>();
    }

    protected void readPrompt(GroupParameter groupParameter) {
        // The template entry's text must parse to a JSON object with a string "prompt" member. A
        // JSON array fails the cast to JsonObject, and a missing member makes get return null and
        // the call on it throw.
        GroupParameter promptTemplate = (GroupParameter) groupParameter
                                        .getParameter("promptTemplate");
        String templateId = promptTemplate
                        .getParameterValue("templateId");
        PromptTemplateService promptTemplateService = (PromptTemplateService) getEngineContext()
                        .lookupService(PromptTemplateService.class);
        PromptTemplateEntry templateEntry = promptTemplateService
                        .getPromptTemplate(templateId);
        String templates = templateEntry.getPromptTemplate();
        JsonObject jTemplates = (JsonObject) JsonParser
                        .parseString(templates);
        prompt = jTemplates.get("prompt").getAsString();
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    protected void bindContextVariableIndexes(
                    ColumnSetMetadata columnSetMetadata) {
        // With no mapped variables, rows are emitted verbatim and no column lookup is needed.
        if (contextVariableMap.size() == 0) {
            return;
        }
        // Binding happens once, so the indexes from the first row set are reused for every later
        // read, and later row sets are expected to keep the same column layout.
        if (contextVariableIndexMap.size() != 0) {
            return;
        }
        for (Map.Entry<String, String> entry : contextVariableMap.entrySet()) {
            // For example, the mapping name→"customer" against input columns [id, customer] binds
            // name→1.
            int columnIndex = columnSetMetadata.getColumnIndex(entry.getValue());
            if (columnIndex < 0) {
                // Dropping the entries already bound keeps the size check above from treating a
                // partial binding as complete on a later call, so the next read retries the whole
                // binding.
                contextVariableIndexMap.clear();
                throw new OperationInterruptionException(new IllegalArgumentException(
                                "Column '" + entry.getValue() + "' for context variable '"
                                                + entry.getKey() + "' is not in the input rows"));
            }
            contextVariableIndexMap.put(entry.getKey(), columnIndex);
        }
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        bindContextVariableIndexes(rowSet.getColumnSetMetadata());
        for (Object[] row : rowSet.getRows()) {
            // Checked before each row, so rows remaining after a termination request produce no
            // output.
            if (getEngineContext().isTermination()) {
                return;
            }
            // One output row set per input row, tagged with the input port's current watermark.
            PlRowSet outSet = createRowSet(
                            MooColumnSetMetadataLibrary.createPromptMetadata());
            Object[] outRow = new Object[1];
            if (contextVariableMap.size() == 0) {
                outRow[0] = prompt;
            } else {
                Map<String, Object> varMap = packContextMap(row);
                try {
                    outRow[0] = VariableUtils
                                    .replaceContextVariables(prompt, varMap);
                } catch (Throwable t) {
                    // When reportErrorAndRun returns true the exception is swallowed and the row
                    // is still written, with a null prompt value.
                    if (!reportErrorAndRun(varMap.toString(), t)) {
                        throw new OperationInterruptionException(t);
                    }
                }
            }
            outSet.addRow(outRow);
            outputPort.write(outSet, inputPort.getWaterMark());
        }
    }

    protected Map<String, Object> packContextMap(Object[] row) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        for (Map.Entry<String, Integer> entry : contextVariableIndexMap
                        .entrySet()) {
            // Values are copied as raw objects by bound index, so each row must be long enough for
            // the largest bound index.
            contextMap.put(entry.getKey(), row[entry.getValue()]);
        }
        return contextMap;
    }
}
