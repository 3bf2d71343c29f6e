/*
 * Rounds a float or double column of each row, either to a number of decimal places or to a
 * multiple of a power of ten, as set by the digit parameter. innerOperate resolves and caches the
 * column position on the first non-empty row and skips null values. maskData then chooses
 * roundFloat or roundDouble from the column's type, and values of any other type pass through
 * unchanged. Rows are changed in place.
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

@OpDefiner(name = "RoundMasking", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "", compoxes = {})
public class RoundMasking extends BaseProcessOperator {

    private String column;
    private int columnIndex = -1;
    // Zero rounds to an integer, a positive value to a multiple of 10 to that power, and a
    // negative value to that many decimal places.
    private int digit = 0;

    public RoundMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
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
        // The casts unbox the value, so a float column must hold Float objects and a double column
        // Double objects.
        return dataType.equals(DataTypeUtils.FLOAT_TYPE) ? roundFloat((float) value) :
                dataType.equals(DataTypeUtils.DOUBLE_TYPE) ? roundDouble((double) value) : value;
    }

    protected float roundFloat(float value) {
        if (digit == 0) {
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            return Math.round(value);
        } else if (digit > 0) {
            // Rounds to a multiple of 10 to the power of digit. With digit 2, 1234 gives 1234 / 100 = 12.34,
            // which rounds to 12 and yields 1200.
            return (float) Math.round(value / (float) Math.pow(10, digit)) * (float) Math.pow(10, digit);
        } else {
            // With digit -1, 3.14 * 10 = 31.4 rounds to 31, and dividing by 10 gives 3.1.
            return (float) Math.round(value * (float) Math.pow(10, -digit)) / (float) Math.pow(10, -digit);
        }
    }

    protected double roundDouble(double value) {
        if (digit == 0) {
            // Math.round on a double returns a long, which is widened back to double.
            return Math.round(value);
        } else if (digit < 0) {
            // With digit -2, 3.14159 * 100 = 314.159 rounds to 314, which gives 3.14.
            return (double) Math.round(value * Math.pow(10, -digit)) / Math.pow(10, -digit);
        } else {
            // With digit 1, 47 / 10 = 4.7 rounds to 5, which gives 50.
            return (double) Math.round(value / Math.pow(10, digit)) * Math.pow(10, digit);
        }
    }
}
