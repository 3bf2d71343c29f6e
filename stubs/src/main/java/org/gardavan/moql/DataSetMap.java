// Stand-in for the maker's DataSetMap: only the members this project calls.
package org.gardavan.moql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named data sets a selector reads from: each is a list of rows with their column names.
 */
public class DataSetMap {
    protected final Map<String, String[]> columnNames = new LinkedHashMap<String, String[]>();
    protected final Map<String, List<Object[]>> dataSets = new LinkedHashMap<String, List<Object[]>>();

    public void putDataSet(String name, String[] columns, List<Object[]> rows) {
        columnNames.put(name, columns);
        dataSets.put(name, rows);
    }

    public String[] getColumnNames(String name) {
        return columnNames.get(name);
    }

    public List<Object[]> getDataSet(String name) {
        return dataSets.get(name);
    }
}
