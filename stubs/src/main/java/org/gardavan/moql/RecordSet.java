// Stand-in for the maker's RecordSet: only the members this project calls.
package org.gardavan.moql;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query selected, with the names of their columns.
 */
public class RecordSet {
    protected final String[] columnNames;
    protected final List<Object[]> records = new ArrayList<Object[]>();

    public RecordSet(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRecords() {
        return records;
    }

    public int getRecordsCount() {
        return records.size();
    }

    /** The definition of the columns, in record order. */
    public RecordSetDefinition getRecordSetDefinition() {
        List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        for (String name : columnNames) {
            columns.add(new ColumnDefinition(name));
        }
        return new RecordSetDefinition(columns);
    }

    public Object[] getRecord(int index) {
        return records.get(index);
    }
}
