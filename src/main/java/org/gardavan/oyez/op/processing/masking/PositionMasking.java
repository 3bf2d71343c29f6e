/*
 * Masks the text before and/or after the first occurrence of a keyword in one string column of
 * each row. presetAttributes stores the prefix and suffix switches in the two-element modes array,
 * along with the keyword, the mask character and the format-preserving flag. innerOperate resolves
 * and caches the column position on the first non-empty row and hands the value to maskData, which
 * rebuilds the string and converts it back to the column's type. The keyword itself is never
 * masked, and rows are changed in place.
 */
package org.gardavan.oyez.op.processing.masking;

import java.util.regex.Matcher;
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
import org.gardavan.sengee.colset.ColumnInfo;

@OpDefiner(name = "PositionMasking", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "", compoxes = {})
public class PositionMasking extends BaseProcessOperator {
    // Index 0 holds the prefix switch and index 1 the suffix switch, in the order maskData
    // receives them.
    private boolean[] modes;
    private String keyword;
    private String column;
    private int columnIndex = -1;
    private ColumnInfo[] columnInfos;
    private char maskingChar;
    private boolean formatPreserving;

    public PositionMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        modes = new boolean[2];
        column = groupParameter.getParameterValue("columnName");
        keyword = groupParameter.getParameterValue("keyword");
        modes[0] = groupParameter.getParameterValueAsBoolean("prefixMode", false);
        modes[1] = groupParameter.getParameterValueAsBoolean("suffixMode", false);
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
            // Null or empty strings are returned as they are; the cast requires a string column.
            String value = (String) objects[columnIndex];
            if (value == null)
                return objects;
            if (value.isEmpty())
                return objects;
            objects[columnIndex] = maskData(value, modes[0], modes[1], columnSetMetadata.getColumn(columnIndex),
                    keyword);
        }
        return objects;
    }

    private Object maskData(String value, boolean prefixMode, boolean suffixMode, ColumnMetadata columnMetadata, String keyword) {
        // Only the first occurrence counts, found by indexOf; an empty keyword sits at position 0,
        // so prefix mode masks nothing and suffix mode masks the whole value.
        int position = value.indexOf(keyword);
        // With neither mode on, or when the keyword is absent, the value comes back unchanged
        // after type conversion.
        if (!prefixMode && !suffixMode)
            return DataTypeUtils.createObject(value, columnMetadata.getType());
        char[] chars = new char[value.length()];
        if (position == -1)
            return DataTypeUtils.createObject(value, columnMetadata.getType());
        for (int i = 0; i < chars.length; i++) {
            if (i < position) {
                if (prefixMode) {
                    chars[i] = maskingChar;
                } else {
                    chars[i] = value.charAt(i);
                }
            } else if (i >= position + keyword.length()) {
                if (suffixMode) {
                    chars[i] = maskingChar;
                } else {
                    chars[i] = value.charAt(i);
                }
            } else {
                chars[i] = value.charAt(i);
            }
        }
        String data = new String(chars);
        if (!formatPreserving) {
            // Runs of the mask character collapse to one; quoteReplacement keeps characters such
            // as $ or \ literal in the replacement text.
            data = data.replaceAll(Pattern.quote(String.valueOf(maskingChar)) + "+",
                    Matcher.quoteReplacement(String.valueOf(maskingChar)));
        }
        return DataTypeUtils.createObject(data, columnMetadata.getType());
    }
}
