// Stand-in for the maker's GeneralPlRowSet: only the members this project calls.
package org.gardavan.datax.sd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Row set holding its rows in a list. The column metadata given is copied (columns and tags), so
 * the tags the engine sets on one row set (watermark, source operator) never show on another row
 * set built from the same metadata.
 */
public class GeneralPlRowSet implements PlRowSet {
    protected String name;
    protected ColumnSetMetadata columnSetMetadata;
    protected List<Object[]> rows = new ArrayList<Object[]>();

    public GeneralPlRowSet(String name, ColumnSetMetadata columnSetMetadata) {
        this.name = name;
        // A set without metadata (MongoDBReader's empty result) gets an empty column set.
        this.columnSetMetadata = columnSetMetadata == null ? new GeneralColumnSetMetadata("/")
                : new GeneralColumnSetMetadata(columnSetMetadata);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata() {
        return columnSetMetadata;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public Object[] getRow(int index) {
        return rows.get(index);
    }

    @Override
    public int getRowsCount() {
        return rows.size();
    }

    @Override
    public void addRow(Object[] row) {
        rows.add(row);
    }

    @Override
    public void addRows(List<Object[]> rows) {
        this.rows.addAll(rows);
    }

    @Override
    public void addAll(PlRowSet plRowSet) {
        rows.addAll(plRowSet.getRows());
    }

    @Override
    public void addRowAsMap(Map<String, Object> row) {
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(columns.get(i).getName());
        }
        rows.add(values);
    }

    @Override
    public void addRowsAsMaps(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            addRowAsMap(row);
        }
    }

    @Override
    public Map<String, Object> getRowAsMap(int index) {
        Object[] row = rows.get(index);
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < columns.size(); i++) {
            map.put(columns.get(i).getName(), i < row.length ? row[i] : null);
        }
        return map;
    }

    @Override
    public List<Map<String, Object>> getRowsAsMaps() {
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            maps.add(getRowAsMap(i));
        }
        return maps;
    }

    @Override
    public Object[] remove(int index) {
        return rows.remove(index);
    }

    @Override
    public String toString() {
        return String.format("%s%s: %d rows", name, columnSetMetadata.getColumns(), rows.size());
    }

    @Override
    public Map<String, Object> toMap(Object[] row) {
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < columns.size(); i++) {
            map.put(columns.get(i).getName(), i < row.length ? row[i] : null);
        }
        return map;
    }
}
