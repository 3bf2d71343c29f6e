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

    /**
     * A value as text: null stays null, a date in the given pattern (default
     * "yyyy-MM-dd HH:mm:ss.SSS"), an array as its elements in brackets, anything else its toString().
     */
    public static String toString(Object value, String format) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm:ss.SSS" : format).format((Date) value);
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) value);
        }
        if (value.getClass().isArray()) {
            return java.util.Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|\\]$", "");
        }
        return value.toString();
    }

    /**
     * The type named by a type text such as "Long" or "Array[String]" (see DataType.getType).
     */
    public static DataType createDataType(String type) {
        type = type.trim();
        int b = type.indexOf('[');
        DataTypeName name = DataTypeName.valueOf(b < 0 ? type : type.substring(0, b).trim());
        if (b >= 0) {
            String inner = type.substring(b + 1, type.lastIndexOf(']'));
            return new DataType(name, Object.class, createDataType(inner));
        }
        switch (name) {
            case String: return STRING_TYPE;
            case Integer: return INTEGER_TYPE;
            case Long: return LONG_TYPE;
            case Float: return FLOAT_TYPE;
            case Double: return DOUBLE_TYPE;
            case Boolean: return BOOLEAN_TYPE;
            case Timestamp: return TIMESTAMP_TYPE;
            case Map: return new DataType(name, java.util.Map.class);
            case Binary: return new DataType(name, byte[].class);
            default: return new DataType(name, Object.class);
        }
    }

    /**
     * The value as the type: numbers, numeric and boolean text to the number and boolean types,
     * anything to its text for String, a number of milliseconds to a Timestamp. Values of the other
     * types, null and values that already fit are kept; a value that can't be converted throws
     * IllegalArgumentException.
     */
    public static Object convert(Object value, DataType type) {
        if (value == null || type == null || type.getJavaClass().isInstance(value)) {
            return value;
        }
        switch (type.getName()) {
            case String: return value.toString();
            case Integer: return intValue(value);
            case Long: return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
            case Float: return value instanceof Number ? ((Number) value).floatValue() : java.lang.Float.parseFloat(value.toString().trim());
            case Double: return value instanceof Number ? ((Number) value).doubleValue() : java.lang.Double.parseDouble(value.toString().trim());
            case Boolean: return booleanValue(value);
            case Timestamp:
                if (value instanceof Number) {
                    return new java.sql.Timestamp(((Number) value).longValue());
                }
                throw new IllegalArgumentException(String.format("Can't convert '%s' to a Timestamp!", value));
            default: return value;
        }
    }

    /**
     * The plainest type a value's text fits: Long for an integer, Double for a decimal number,
     * Boolean for true/false, String otherwise.
     */
    public static DataType getPrimitiveType(String text) {
        String t = text.trim();
        if (t.matches("[-+]?\\d{1,18}")) {
            return LONG_TYPE;
        }
        if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return DOUBLE_TYPE;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return BOOLEAN_TYPE;
        }
        return STRING_TYPE;
    }

    public static final DataType STRING_ARRAY_TYPE = new ArrayType(STRING_TYPE);
    public static final DataType DEFAULT_MAP_TYPE = new DataType(DataTypeName.Map, java.util.Map.class);
    public static final DataType BINARY_TYPE = new DataType(DataTypeName.Binary, byte[].class);
    public static final DataType BIGDECIMAL_TYPE = new DataType(DataTypeName.BigDecimal, BigDecimal.class);
    /** Values of any Java class. */
    public static final DataType OBJECT_TYPE = new DataType(DataTypeName.Object, Object.class);

    /**
     * The value as the type (see convert); a list or array for an Array type becomes a list of its
     * items, each converted to the array's item type. The format is not used by these types.
     */
    public static Object convertTo(Object value, DataType type, String format) {
        if (type != null && type.getName() == DataTypeName.Array && value != null
                && (value instanceof java.util.Collection || value.getClass().isArray())) {
            java.util.List<Object> items = new java.util.ArrayList<Object>();
            int n = value instanceof java.util.Collection ? ((java.util.Collection<?>) value).size()
                    : java.lang.reflect.Array.getLength(value);
            java.util.Iterator<?> it = value instanceof java.util.Collection ? ((java.util.Collection<?>) value).iterator() : null;
            DataType itemType = type.getParameterizedTypes().length > 0 ? type.getParameterizedTypes()[0] : null;
            for (int i = 0; i < n; i++) {
                items.add(convert(it != null ? it.next() : java.lang.reflect.Array.get(value, i), itemType));
            }
            return items;
        }
        return convert(value, type);
    }

    /**
     * A number, or numeric text (surrounding blanks ignored), as an Integer (a fraction is
     * truncated); null gives defaultValue; anything else throws IllegalArgumentException.
     */
    public static Integer convert2Integer(Object value, Integer defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : Integer.valueOf(number.intValue());
    }

    public static Long convert2Long(Object value, Long defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : Long.valueOf(number.longValue());
    }

    public static Float convert2Float(Object value, Float defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : Float.valueOf(number.floatValue());
    }

    public static Double convert2Double(Object value, Double defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : Double.valueOf(number.doubleValue());
    }

    protected static Number toNumber(Object value) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Can't convert '%s' to a number!", text), e);
            }
        }
        throw new IllegalArgumentException(String.format("Can't convert %s '%s' to a number!",
                value.getClass().getName(), value));
    }

    /** The type of a column that holds no values. */
    public static final DataType NULL_TYPE = new DataType(DataTypeName.Null, Object.class);

    /**
     * The standard type of that name (the constants above; the same object each time). Array and
     * NDArray types take their element type from elementType. The third argument is not used here.
     */
    public static DataType createDataType(DataTypeName name, DataType elementType, Object unused) {
        switch (name) {
            case String: return STRING_TYPE;
            case Integer: return INTEGER_TYPE;
            case Long: return LONG_TYPE;
            case Float: return FLOAT_TYPE;
            case Double: return DOUBLE_TYPE;
            case Boolean: return BOOLEAN_TYPE;
            case Timestamp: return TIMESTAMP_TYPE;
            case Null: return NULL_TYPE;
            case NDArray: return new NDArrayType(1, elementType);
            default: return elementType == null ? new DataType(name, Object.class) : new DataType(name, Object.class, elementType);
        }
    }

    /**
     * The value converted to the Java class of the named type (numbers, text, booleans); null
     * gives defaultValue; other types return the value as it is.
     */
    public static Object convertTo(Object value, DataTypeName name, Object defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        switch (name) {
            case String: return value.toString();
            case Integer: return convert2Integer(value, null);
            case Long: return convert2Long(value, null);
            case Float: return convert2Float(value, null);
            case Double: return convert2Double(value, null);
            case Boolean: return booleanValue(value);
            default: return value;
        }
    }

    /**
     * Converts text to a value of the type: String as is; Integer, Long, Float, Double and Boolean
     * parsed (surrounding blanks ignored; a bad number throws NumberFormatException). Null gives
     * null; other types are refused with IllegalArgumentException.
     */
    public static Object createObject(String value, DataType dataType) {
        if (value == null) {
            return null;
        }
        switch (dataType.getName()) {
            case String:
                return value;
            case Integer:
                return java.lang.Integer.valueOf(value.trim());
            case Long:
                return java.lang.Long.valueOf(value.trim());
            case Float:
                return java.lang.Float.valueOf(value.trim());
            case Double:
                return java.lang.Double.valueOf(value.trim());
            case Boolean:
                return booleanValue(value);
            default:
                throw new IllegalArgumentException(String.format("Can't create a %s from '%s'!",
                        dataType.getType(), value));
        }
    }
}
