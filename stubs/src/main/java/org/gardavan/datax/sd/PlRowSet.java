// Stand-in for the maker's PlRowSet: only the members this project calls.
package org.gardavan.datax.sd;

import java.util.List;
import java.util.Map;

/**
 * The row set that flows between operators: a name, the column metadata (which also carries the
 * pipeline's tags) and rows whose values are listed in column order.
 */
public interface PlRowSet {
    String getName();

    ColumnSetMetadata getColumnSetMetadata();

    /** The live list of rows. */
    List<Object[]> getRows();

    Object[] getRow(int index);

    int getRowsCount();

    void addRow(Object[] row);

    void addRows(List<Object[]> rows);

    /** Appends the rows of another row set with the same columns. */
    void addAll(PlRowSet plRowSet);

    /** Appends a row built from a map of column name to value; missing columns are null. */
    void addRowAsMap(Map<String, Object> row);

    void addRowsAsMaps(List<Map<String, Object>> rows);

    /** The row as a map of column name to value, in column order. */
    Map<String, Object> getRowAsMap(int index);

    List<Map<String, Object>> getRowsAsMaps();

    /** Removes the row at the index and returns it. */
    Object[] remove(int index);

    /** A row of this set as a map of column name to value, in column order. */
    default Map<String, Object> toMap(Object[] row) {
        Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
        for (int i = 0; i < getColumnSetMetadata().getColumnsCount(); i++) {
            map.put(getColumnSetMetadata().getColumns().get(i).getName(), i < row.length ? row[i] : null);
        }
        return map;
    }
}
