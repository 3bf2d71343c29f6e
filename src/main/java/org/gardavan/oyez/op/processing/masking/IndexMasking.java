/*
 * Masks a contiguous range of characters in one string column of each row, or with invert set
 * everything outside that range, using a configured mask character. presetAttributes reads the
 * parameters once. innerOperate resolves the column position on the first non-empty row and
 * normalises the end index with calEndIndex. maskData then rebuilds the text and converts it back
 * to the column's type. Rows are changed in place and returned.
 */
package org.gardavan.oyez.op.processing.masking;

import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "IndexMasking", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "", compoxes = {})
public class IndexMasking extends BaseProcessOperator {

    private String column;
    // Column position cached by innerOperate; -1 means it is not resolved yet, so the lookup by
    // name happens only once.
    private int columnIndex = -1;
    private boolean invert = false;
    private char maskingChar;
    private boolean formatPreserving;
    // Both bounds are inclusive character positions; endIndex is interpreted by calEndIndex, where
    // zero or a negative value counts back from the last character.
    private int beginIndex = 0;
    private int endIndex = 0;

    public IndexMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        column = groupParameter.getParameterValue("columnName");
        beginIndex = groupParameter.getParameterValueAsInt("beginIndex");
        endIndex = groupParameter.getParameterValueAsInt("endIndex");
        invert = groupParameter.getParameterValueAsBoolean("invert", false);
        maskingChar = groupParameter.getParameterValueAsChar("maskingValue");
        formatPreserving = groupParameter.getParameterValueAsBoolean("format_preserving", true);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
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

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] objects) {
        if (ObjectUtils.isNotEmpty(objects)) {
            if (columnIndex == -1) {
                columnIndex = columnSetMetadata.getColumnIndex(column);
            }
            // The cast requires the column to hold strings; null and empty values pass through
            // untouched.
            String value = (String) objects[columnIndex];
            if (value == null)
                return objects;
            if (value.isEmpty())
                return objects;
            objects[columnIndex] = maskData(value, beginIndex, calEndIndex(value, endIndex),
                    columnSetMetadata.getColumn(columnIndex));
        }
        return objects;
    }

    private Object maskData(String value, int beginIndex, int endIndex, ColumnMetadata columnMetadata) {
        // An empty range, such as begin 4 with a computed end of 2, returns the text unchanged
        // apart from the type conversion.
        if (beginIndex > endIndex)
            return DataTypeUtils.createObject(value, columnMetadata.getType());
        char[] chars = new char[value.length()];
        for (int i = 0; i < chars.length; i++) {
            // For "abcdef" with begin 1 and end 3 the result is "a***ef"; with invert it is
            // "*bcd**".
            if (i >= beginIndex && i <= endIndex) {
                if (invert) {
                    chars[i] = value.charAt(i);
                } else {
                    chars[i] = maskingChar;
                }
            } else if (invert) {
                chars[i] = maskingChar;
            } else {
                chars[i] = value.charAt(i);
            }
        }
        String data = new String(chars);
        // Without format preserving, each run of mask characters collapses to one, so "a***ef"
        // becomes "a*ef". The character is quoted so that symbols like * are matched literally.
        if (!formatPreserving) {
            data = data.replaceAll(Pattern.quote(String.valueOf(maskingChar)) + "+", String.valueOf(maskingChar));
        }
        return DataTypeUtils.createObject(data, columnMetadata.getType());
    }

    // A positive endIndex is capped at the last position, so 10 on "abcdef" gives 5; zero or a
    // negative value counts back from the end, so 0 gives 5 and -2 gives 3.
    private int calEndIndex(String value, int endIndex) {
        if (endIndex > 0) {
            return Math.min(value.length() - 1, endIndex);
        } else {
            return value.length() - 1 + endIndex;
        }
    }

}
