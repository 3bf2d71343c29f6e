// Stand-in for the maker's RowSetUtils: only the members this project calls.
package org.gardavan.datax.util.sd;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.sd.RowSet;

/**
 * Conversions of row sets.
 */
public abstract class RowSetUtils {
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Converts a row set to JSON. With {@code withMetadata} the object holds the row set's
     * "name", its "columns" (each {"name": ..., "type": ...}, the type being the data type's
     * full text such as "Array[Long]", or null) and the "rows", each an array of values in column order; without it, the
     * object holds only the "rows".
     * <p>
     * Values: null, booleans, strings and finite numbers as themselves; NaN and infinities as the
     * strings "NaN", "Infinity" and "-Infinity"; dates as "yyyy-MM-dd HH:mm:ss.SSS"; byte arrays
     * as Base64 strings; other arrays and collections as arrays; maps as objects; anything else as
     * its toString().
     */
    public static JsonObject toJson(PlRowSet plRowSet, boolean withMetadata) {
        JsonObject json = new JsonObject();
        if (withMetadata) {
            json.addProperty("name", plRowSet.getName());
            JsonArray columns = new JsonArray();
            for (ColumnMetadata column : plRowSet.getColumnSetMetadata().getColumns()) {
                JsonObject col = new JsonObject();
                col.addProperty("name", column.getName());
                col.addProperty("type", column.getType() == null ? null : column.getType().getType());
                columns.add(col);
            }
            json.add("columns", columns);
        }
        JsonArray rows = new JsonArray();
        for (Object[] row : plRowSet.getRows()) {
            JsonArray values = new JsonArray();
            for (Object value : row) {
                values.add(toJsonElement(value));
            }
            rows.add(values);
        }
        json.add("rows", rows);
        return json;
    }

    protected static JsonElement toJsonElement(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return new JsonPrimitive(value.toString());
            }
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return new JsonPrimitive(value.toString());
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format((Date) value));
        }
        if (value instanceof byte[]) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) value));
        }
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.add(toJsonElement(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object item : (Iterable<?>) value) {
                array.add(toJsonElement(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(String.valueOf(entry.getKey()), toJsonElement(entry.getValue()));
            }
            return object;
        }
        return new JsonPrimitive(value.toString());
    }

    /**
     * Copies a pipeline row set into a serializable one: the same name, a copy of the column
     * metadata and new row arrays. Values that are not Serializable are replaced by their
     * toString().
     */
    public static RowSet toRowSet(PlRowSet plRowSet) {
        GeneralRowSet rowSet = new GeneralRowSet(plRowSet.getName(), plRowSet.getColumnSetMetadata());
        for (Object[] row : plRowSet.getRows()) {
            Serializable[] values = new Serializable[row.length];
            for (int i = 0; i < row.length; i++) {
                Object value = row[i];
                if (value == null || value instanceof Serializable) {
                    values[i] = (Serializable) value;
                } else {
                    values[i] = value.toString();
                }
            }
            rowSet.addRow(values);
        }
        return rowSet;
    }

    /**
     * Null, blank text and NaN are missing values.
     */
    public static boolean isMissingValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Double || value instanceof Float) {
            return Double.isNaN(((Number) value).doubleValue());
        }
        return false;
    }

    /**
     * The distinct values of a column, sorted (as sortByColumn orders them), so a value's index can
     * be found by binary search.
     */
    public static Object[] distinctValues(PlRowSet plRowSet, int columnIndex) {
        java.util.Set<Object> values = new java.util.LinkedHashSet<Object>();
        for (Object[] row : plRowSet.getRows()) {
            values.add(row[columnIndex]);
        }
        Object[] distinct = values.toArray();
        java.util.Arrays.sort(distinct, RowSetUtils::compareValues);
        return distinct;
    }

    /**
     * A new row set of the same name and metadata holding a copy of each row (the values
     * themselves are shared), so its row order and its rows' cells can change without touching
     * the source.
     */
    public static PlRowSet duplicate(PlRowSet plRowSet) {
        PlRowSet copy = new org.gardavan.datax.sd.GeneralPlRowSet(plRowSet.getName(), plRowSet.getColumnSetMetadata());
        for (Object[] row : plRowSet.getRows()) {
            copy.addRow(row.clone());
        }
        return copy;
    }

    /**
     * Sorts the rows ascending by one column: numbers by value, other comparable values naturally,
     * nulls first.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void sortByColumn(PlRowSet plRowSet, int columnIndex) {
        plRowSet.getRows().sort((a, b) -> compareValues(a[columnIndex], b[columnIndex]));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static int compareValues(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return ((Comparable) x).compareTo(y);
    }
}
