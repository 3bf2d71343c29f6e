// Stand-in for the maker's DataTypeUtils: only the members this project calls.
package org.gardavan.base.types;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * The common data types and converters from strings, numbers and booleans to Java values.
 */
public abstract class DataTypeUtils {
    public static final DataType STRING_TYPE = new DataType(DataTypeName.String, String.class);
    public static final DataType INTEGER_TYPE = new DataType(DataTypeName.Integer, Integer.class);
    public static final DataType LONG_TYPE = new DataType(DataTypeName.Long, Long.class);
    public static final DataType FLOAT_TYPE = new DataType(DataTypeName.Float, Float.class);
    public static final DataType DOUBLE_TYPE = new DataType(DataTypeName.Double, Double.class);
    public static final DataType BOOLEAN_TYPE = new DataType(DataTypeName.Boolean, Boolean.class);
    /** Values are java.util.Date or its subclasses such as java.sql.Timestamp. */
    public static final DataType TIMESTAMP_TYPE = new DataType(DataTypeName.Timestamp, Date.class);

    /**
     * Converts a number (truncating any fraction), a numeric string (surrounding blanks ignored,
     * "3" or "3.0") or a boolean (true is 1) to an int. Null gives 0; anything else throws
     * IllegalArgumentException.
     */
    public static int intValue(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return intValue(value.toString());
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                // Decimal text such as "3.0" or "1e3": the fraction is dropped, range is checked.
                try {
                    BigDecimal number = new BigDecimal(text);
                    return number.setScale(0, RoundingMode.DOWN).intValueExact();
                } catch (NumberFormatException | ArithmeticException e2) {
                    throw new IllegalArgumentException(
                            String.format("Can't convert '%s' to an int!", text), e2);
                }
            }
        }
        throw new IllegalArgumentException(String.format("Can't convert %s '%s' to an int!",
                value.getClass().getName(), value));
    }

    /**
     * Converts a boolean, a string ("true"/"false", "yes"/"no", "y"/"n", "on"/"off", "1"/"0",
     * any case, surrounding blanks ignored) or a number (non-zero is true) to a boolean. Null gives
     * false; anything else throws IllegalArgumentException.
     */
    public static boolean booleanValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof CharSequence || value instanceof Character) {
            String text = value.toString().trim().toLowerCase();
            switch (text) {
                case "true":
                case "yes":
                case "y":
                case "on":
                case "1":
                    return true;
                case "false":
                case "no":
                case "n":
                case "off":
                case "0":
                    return false;
                default:
                    throw new IllegalArgumentException(
                            String.format("Can't convert '%s' to a boolean!", value));
            }
        }
        throw new IllegalArgumentException(String.format("Can't convert %s '%s' to a boolean!",
                value.getClass().getName(), value));
    }

    public static final DataType BINARY_TYPE = new DataType(DataTypeName.Binary, byte[].class);
    public static final DataType BIGDECIMAL_TYPE = new DataType(DataTypeName.BigDecimal, BigDecimal.class);

    /**
     * The plain type of that name (precision and scale are not kept). Array types need their
     * element types and are refused here.
     */
    public static DataType createDataType(DataTypeName name, Integer precision, Integer scale) {
        for (DataType type : new DataType[] { STRING_TYPE, INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE,
                DOUBLE_TYPE, BOOLEAN_TYPE, TIMESTAMP_TYPE, BINARY_TYPE, BIGDECIMAL_TYPE, OBJECT_TYPE }) {
            if (type.getName() == name) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Can't create the data type '%s'!", name));
    }

    /**
     * The text of a value: a date in the given SimpleDateFormat pattern (ISO-like when null), bytes
     * as UTF-8 text, anything else by its toString. Null gives null.
     */
    public static String toString(Object value, String format) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm:ss" : format)
                    .format((Date) value);
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    /** Values of any Java class. */
    public static final DataType OBJECT_TYPE = new DataType(DataTypeName.Object, Object.class);
}
