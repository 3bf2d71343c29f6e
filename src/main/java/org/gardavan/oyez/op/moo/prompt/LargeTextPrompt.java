/*
 * Splits a template into prefix, body and suffix and spreads them over the input rows. promptIndex
 * tracks which part comes next, and one input row is always held back. The prefix goes out first,
 * plain if it has no variable marker, otherwise filled from the first row. Each later row releases
 * the held row with the body prompt. finishOperate writes the final held row with the suffix after
 * a normal finish.
 */
package org.gardavan.oyez.op.moo.prompt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.PromptTemplateEntry;
import org.gardavan.sengee.service.PromptTemplateService;
import org.gardavan.sengee.variable.VariableUtils;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "LargeTextPrompt", type = "Processing", version = "1.0", //
                computionFramework = "oyez", //
                inputPorts = @Port(name = "dataIn", flowDataType = "/",option = false), //
                outputPorts = @Port(name = "promptOut", flowDataType = "/prompt",option = true), //
                parameters = "", //
                compoxes = {})
public class LargeTextPrompt extends CommonPrompt {
    // Holds the prefix, prompt and suffix template parts at indexes 0, 1 and 2.
    protected String[] prompts;
    // Is 0 before the prefix and 1 while body rows are written. getPrompt raises it from 0 to 1,
    // and finishOperate raises it to 2 to select the suffix.
    protected int promptIndex = 0;
    protected Object[] last = null;

    public LargeTextPrompt(FlowNodeMetadata operatorMetadata,
                    FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void readPrompt(GroupParameter groupParameter) {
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
        // All three JSON members are required; a missing one makes get return null and getAsString
        // fail.
        prompts = new String[3];
        prompts[0] = jTemplates.get("prefix").getAsString();
        prompts[1] = jTemplates.get("prompt").getAsString();
        prompts[2] = jTemplates.get("suffix").getAsString();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        bindContextVariableIndexes(rowSet.getColumnSetMetadata());
        for (Object[] row : rowSet.getRows()) {
            if (getEngineContext().isTermination()) {
                return;
            }
            // If the prefix contains a variable marker, nothing is written here and the index
            // stays 0. The row then reaches writeOutPrompt, whose getPrompt returns the prefix
            // filled from this row and advances the index to 1.
            if(promptIndex==0) {
                writeOutPrefixPrompt();
            }
            // hold back one row so the last one can be written with the suffix
            if(promptIndex>0) {
                if(last==null) {
                    last=row;
                    continue;
                }
                // With rows A, B, C and a plain prefix, A is held. B writes A with the body prompt
                // and holds B, then C writes B and holds C for finishOperate.
                Object[] temp=last;
                last=row;
                row = temp;
            }
            writeOutPrompt(row);
        }
    }

    protected void writeOutPrompt(Object[] row) {
        PlRowSet outSet = createRowSet(
                        MooColumnSetMetadataLibrary.createPromptMetadata());
        Object[] outRow = new Object[1];
        if (contextVariableMap.size() == 0) {
            // Depends on promptIndex and may advance it, so it must not be called twice for one
            // row.
            outRow[0] = getPrompt();
        } else {
            Map<String, Object> varMap = packContextMap(row);
            try {
                outRow[0] = VariableUtils
                                .replaceContextVariables(getPrompt(), varMap);
            } catch (Throwable t) {
                if (!reportErrorAndRun(varMap.toString(), t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
        outSet.addRow(outRow);
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected boolean writeOutPrefixPrompt() {
        // A prefix with variables needs a row's values, so it is deferred to writeOutPrompt.
        if(prompts[promptIndex].indexOf(VariableUtils.CONTEXT_VAR_PREFIX)!=-1) {
            return false;
        }
        PlRowSet outSet = createRowSet(
                        MooColumnSetMetadataLibrary.createPromptMetadata());
        Object[] outRow = new Object[1];
        outRow[0] = getPrompt();
        outSet.addRow(outRow);
        outputPort.write(outSet, inputPort.getWaterMark());
        return true;
    }

    protected String getPrompt() {
        // Returns an empty string once the index reaches the array length (3), instead of indexing
        // past the suffix.
        if(prompts.length == promptIndex) {
            return "";
        }
        if(promptIndex ==0) {
            // Post-increment returns the prefix and moves to the body, so only one call per run
            // yields the prefix.
            return prompts[promptIndex++];
        }
        return prompts[promptIndex];
    }

    @Override protected void finishOperate(RunningState state, String errorMessage)
    {
        // Only a normal finish with a held row writes the suffix. With a single plain-prefix input
        // row, the output is the prefix and then that row with the suffix, and the body is never
        // used.
        if(state==RunningState.FINISHED && last!=null) {
            try {
                // Advances from the body (1) to the suffix (2) before the held row is rendered.
                promptIndex++;
                writeOutPrompt(last);
            } catch (Throwable t) {
                // A failure while writing the suffix finishes the operator as failed.
                last = null;
                super.finishOperate(RunningState.FAILURE, ExceptionUtils.stackTrace2String(t));
                return;
            }
        }
        super.finishOperate(state, errorMessage);
    }
}
