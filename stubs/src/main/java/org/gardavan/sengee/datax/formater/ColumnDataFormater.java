// Stand-in for the maker's ColumnDataFormater: only the members this project calls.
package org.gardavan.sengee.datax.formater;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnMetadata;

/**
 * Turns one field of a split line into a column's value. The field is the dataIndex-th (counted
 * from 1) of the line; dataFormat is the SimpleDateFormat pattern of a Timestamp column. A
 * formatFunc is not served by this stand-in and is refused.
 */
public class ColumnDataFormater {
    protected ColumnMetadata columnMetadata;
    protected int dataIndex;
    protected String dataFormat;

    public ColumnDataFormater(ColumnMetadata columnMetadata, int dataIndex, String formatFunc,
            String dataFormat) {
        if (formatFunc != null) {
            throw new UnsupportedOperationException(String.format(
                    "formatFunc '%s' of column '%s' is not supported!", formatFunc,
                    columnMetadata.getName()));
        }
        this.columnMetadata = columnMetadata;
        this.dataIndex = dataIndex;
        this.dataFormat = dataFormat;
    }

    public ColumnMetadata getColumnMetadata() {
        return columnMetadata;
    }

    /**
     * The field converted to the column's type; an empty or missing field is null. A field that
     * doesn't convert throws IllegalArgumentException.
     */
    public Object formatData(String[] data) {
        if (dataIndex < 1) {
            throw new IllegalArgumentException(String.format(
                    "dataColumnIndex of column '%s' must be 1 or more!", columnMetadata.getName()));
        }
        String field = dataIndex <= data.length ? data[dataIndex - 1] : null;
        return convert(field, columnMetadata.getType(), dataFormat);
    }

    /**
     * Converts a value (text, number, boolean, date) to the Java class of a type: "12" to the
     * Integer 12, 12 to "12", "2024-01-02" with "yyyy-MM-dd" to a Date. Null and empty text give
     * null.
     */
    public static Object convert(Object value, DataType type, String dataFormat) {
        if (value == null || (value instanceof String && ((String) value).isEmpty()
                && !type.equals(DataTypeUtils.STRING_TYPE))) {
            return null;
        }
        String text = value instanceof byte[] ? null : value.toString().trim();
        try {
            switch (type.getName()) {
                case String:
                    return DataTypeUtils.toString(value, dataFormat);
                case Integer:
                    return value instanceof Number ? ((Number) value).intValue() : DataTypeUtils.intValue(text);
                case Long:
                    return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact();
                case Float:
                    return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
                case Double:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
                case BigDecimal:
                    return new BigDecimal(text);
                case Boolean:
                    return DataTypeUtils.booleanValue(value);
                case Timestamp:
                    if (value instanceof Date) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return new Date(((Number) value).longValue());
                    }
                    return new SimpleDateFormat(dataFormat == null ? "yyyy-MM-dd HH:mm:ss" : dataFormat).parse(text);
                case Binary:
                    return value instanceof byte[] ? value : text.getBytes(StandardCharsets.UTF_8);
                default:
                    return value;
            }
        } catch (NumberFormatException | ArithmeticException | ParseException e) {
            throw new IllegalArgumentException(String.format("Can't convert '%s' to %s!", value,
                    type.getName()), e);
        }
    }
}
