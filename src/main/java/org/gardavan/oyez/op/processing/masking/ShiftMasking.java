/*
 * Rotates the characters of one column value in each row by the fixed number of positions given by
 * digit. innerOperate resolves and caches the column position on the first non-empty row and skips
 * nulls. maskData sends numeric types through shiftNum, which rotates the string form and converts
 * it back, and strings through shiftString; other types are left as they are. calIndex wraps each
 * shifted position back into the string. Rows are changed in place.
 */
package org.gardavan.oyez.op.processing.masking;

import org.apache.commons.lang3.ObjectUtils;
import org.gardavan.base.types.DataType;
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

@OpDefiner(name = "ShiftMasking", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "", compoxes = {})
public class ShiftMasking extends BaseProcessOperator {

    private String column;
    private int columnIndex = -1;
    // Positive values rotate left and negative values rotate right.
    private int digit = 0;

    public ShiftMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        column = groupParameter.getParameterValue("columnName");
        digit = groupParameter.getParameterValueAsInt("digit");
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
            Object value = objects[columnIndex];
            if (value == null)
                return objects;
            objects[columnIndex] = maskData(value, columnSetMetadata.getColumn(columnIndex));
        }
        return objects;
    }

    private Object maskData(Object value, ColumnMetadata columnMetadata) {
        DataType dataType = columnMetadata.getType();
        // Dispatch is on the type name, so only Long, Double, Float, Integer and String values are
        // changed.
        switch (dataType.getName()) {
            case Long:
            case Double:
            case Float:
            case Integer:
                return shiftNum(value, dataType);
            case String:
                return shiftString((String) value);
        }
        return value;
    }

    protected Object shiftNum(Object value, DataType dataType) {
        // The number is rotated through its string form, so 12.5 with digit 1 becomes "2.51"
        // before conversion; a leading minus sign stays in front, so -12 becomes "-21".
        String stringValue = String.valueOf(value);
        String result = stringValue.startsWith("-") ? "-" + shiftString(stringValue.substring(1))
                : shiftString(stringValue);
        return DataTypeUtils.createObject(result, dataType);
    }

    protected String shiftString(String value) {
        // Reading from chars while writing to newChars keeps every source character intact during
        // the rotation.
        char[] chars = value.toCharArray();
        char[] newChars = value.toCharArray();
        // Each position i takes the character at i + digit, wrapped around, so "abcde" with digit
        // 2 becomes "cdeab".
        for (int i = 0; i < chars.length; i++) {
            int index = calIndex(chars.length, i + digit);
            newChars[i] = chars[index];
        }
        return new String(newChars);
    }

    // Wraps an index into 0..length-1 by adding or subtracting length repeatedly. For length 5 and
    // index 3, the first step gives -2, which is out of range, so the recursion adds 5 and returns
    // 3. Index 7 gives 2 directly.
    public static int calIndex(int length, int index) {
        int result = 0;
        if (index > 0) {
            result = index - length;
        } else if (index == 0) {
            return index;
        } else
            result = length + index;
        if (result >= 0 && result < length)
            return result;
        else
            return calIndex(length, result);
    }
}
