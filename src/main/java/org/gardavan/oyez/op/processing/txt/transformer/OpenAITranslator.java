/*
 * Asks a completion model to translate a row's text and appends the first choice's text as a new
 * string column named "translation". The target language is either one fixed value or read per row
 * from a named input column. presetAttributes chooses the mode, and in column mode bind must then
 * resolve the column position before any prompt is built.
 */
package org.gardavan.oyez.op.processing.txt.transformer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.txt.AbstractOpenAICompletion;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "OpenAITranslator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python")
        },
        inputPorts = {
                @Port(name = "dataIn",
                        flowDataType = "/",
                        option = true)
        },
        outputPorts = {
                @Port(name = "dataOut",
                        flowDataType = "/",
                        option = true)
        },
        parameters = "<parameters/>",
        compoxes = {

        }
)
public class OpenAITranslator extends AbstractOpenAICompletion {

    // Fixed target language; stays null in column mode.
    protected String toLang;

    // Name of the column holding each row's target language; non-null selects column mode.
    protected String toColumn = null;

    // Position of toColumn in the input columns; -1 until bind resolves it.
    protected int toColumnIndex = -1;

    public OpenAITranslator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Only one of toLang and toColumn is set, depending on this flag.
        boolean toColumnMode = parameters.getParameterValueAsBoolean("toColumnMode", false);
        if (!toColumnMode) {
            toLang = parameters.getParameterValue("toLang", "zh");
        } else {
            toColumn = parameters.getParameterValue("toLangColumn");
        }
    }

    protected String buildPrompt(String text, Object[] objects) {
        // With toLang "zh" and text "Hello" the prompt is "Translate this into zh:\n\nHello\n".
        return String.format("Translate this into %s:\n\n%s\n", getToLang(objects), text);
    }

    protected String getToLang(Object[] objects) {
        String to = toLang;
        if (toColumn != null) {
            // Column mode needs bind to have run first; with toColumnIndex still -1 this indexing
            // throws, and the cell must be a String or the cast fails.
            to = (String) objects[toColumnIndex];
        }
        return to;
    }

    protected Object[] buildOutRow(Object[] row, JsonObject jsonObject) {
        Object[] out = new Object[row.length + 1];
        System.arraycopy(row, 0, out, 0, row.length);
        // The translation is appended last, matching the column added in
        // createOutputColumnSetMetadata.
        out[row.length] = getText(jsonObject);
        return out;
    }

    protected String getText(JsonObject jsonObject) {
        JsonArray choices = jsonObject.getAsJsonArray("choices");
        if (choices.size() == 0) {
            // A reply with no choices gives the literal "n/a"; otherwise the text is returned
            // unstripped.
            return "n/a";
        }
        JsonObject choice = (JsonObject) choices.get(0);
        return choice.get("text").getAsString();
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Starts from the input columns and appends a single string "translation" column.
        ColumnSetMetadata outColumnSet = new GeneralColumnSetMetadata(columnSetMetadata);
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("translation");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outColumnSet.addColumn(columnMetadata);
        return outColumnSet;
    }

    @Override
    protected void bind(ColumnSetMetadata columnSetMetadata) {
        super.bind(columnSetMetadata);
        if (toColumn != null) {
            // Resolved here so that getToLang can index rows by position without a name lookup per
            // row.
            toColumnIndex = columnSetMetadata.getColumnIndex(toColumn);
        }
    }
}
