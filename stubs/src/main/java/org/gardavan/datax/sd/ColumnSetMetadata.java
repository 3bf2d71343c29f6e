// Stand-in for the maker's ColumnSetMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

/**
 * The ordered columns of a row set, plus free tags (name to value) that travel with it, such as
 * the watermark the engine stamps on a written row set.
 */
public interface ColumnSetMetadata extends Serializable {
    String getName();

    /** The live list of columns, in row order. */
    List<ColumnMetadata> getColumns();

    int getColumnsCount();

    /** Index of the first column with this name, or -1 if there is none. */
    int getColumnIndex(String columnName);

    void addColumn(ColumnMetadata columnMetadata);

    /** Sets a tag; a null value removes it. */
    void addTag(String name, Object value);

    /** The tag's value, or null if it is not set. */
    Object getTag(String name);

    /** Removes a tag and returns its old value, or null. */
    Object removeTag(String name);

    /** The first column with this name, or null if there is none. */
    ColumnMetadata getColumn(String columnName);

    ColumnMetadata getColumn(int index);
    /** A row in column order from a map of column name to value; missing columns are null. */
    default Object[] toRow(java.util.Map<String, Object> map) {
        Object[] row = new Object[getColumnsCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = map.get(getColumns().get(i).getName());
        }
        return row;
    }

    /** Converts each value to its column's type (see DataTypeUtils.convert); the row is changed in place. */
    default Object[] correctTypes(Object[] row) {
        for (int i = 0; i < row.length && i < getColumnsCount(); i++) {
            row[i] = org.gardavan.base.types.DataTypeUtils.convert(row[i], getColumns().get(i).getType());
        }
        return row;
    }

    /** The row's values by column name. */
    default java.util.Map<String, Object> toMap(Object[] row) {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
        List<ColumnMetadata> columns = getColumns();
        for (int i = 0; i < columns.size() && i < row.length; i++) {
            map.put(columns.get(i).getName(), row[i]);
        }
        return map;
    }

    /** Replaces the columns. */
    default void setColumns(List<ColumnMetadata> columns) {
        List<ColumnMetadata> copy = new java.util.ArrayList<ColumnMetadata>(columns);
        getColumns().clear();
        getColumns().addAll(copy);
    }
}
