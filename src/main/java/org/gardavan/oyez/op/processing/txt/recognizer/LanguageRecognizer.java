/*
 * Adds a "language" string column to each row by running a local LangDetector over the text of one
 * configured column. The output schema is the input schema plus one trailing column, and the
 * source column name is turned into an index before rows are processed. operatorInitialize must
 * run before innerOperate, since it creates the detector each row uses. Per row the input values
 * are copied, the text is cut to maxLength characters, and the detected language is written in the
 * last slot.
 */
package org.gardavan.oyez.op.processing.txt.recognizer;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.txtx.lang.LangDetector;

/**
 * Registers the operator as "LanguageRecognizer" of type "Processing", with one optional input
 * port "dataIn" and one optional output port "dataOut".
 */
@OpDefiner(name = "LanguageRecognizer", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true)}, parameters = "")
public class LanguageRecognizer extends BaseProcessOperator {
    protected LangDetector langDetector;
    protected String columnName;
    // -1 means unresolved; preBindColumnSetMetadata fills it from columnName only in that case.
    protected int columnIndex = -1;
    protected int maxLength = 1024;

    public LanguageRecognizer(FlowNodeMetadata operatorMetadata,
                              FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata outputColumns = new GeneralColumnSetMetadata(
                columnSetMetadata);
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("language");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outputColumns.addColumn(columnMetadata);
        return outputColumns;
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        if (columnIndex == -1) {
            columnIndex = columnSetMetadata.getColumnIndex(columnName);
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        columnName = groupParameter.getParameterValue("columnName");
        // Falls back to 1024 when the "maxLength" parameter gives no value.
        maxLength = groupParameter.getParameterValueAsInt("maxLength", 1024);
    }

    @Override
    protected void operatorInitialize() {
        langDetector = new LangDetector();
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objects) {
        // The extra slot holds the language and stays null for a null or empty value, so such rows
        // skip detection.
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);
        String text = (String) objects[columnIndex];
        if (text == null || text.isEmpty()) {
            return result;
        }
        // Bounds detection cost, e.g. with maxLength 1024 a 5000-character text is judged on its
        // first 1024 characters only.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        result[objects.length] = langDetector.recognize(text);
        return result;
    }
}
