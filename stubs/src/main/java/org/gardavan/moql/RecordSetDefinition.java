// Stand-in for the maker's RecordSetDefinition: only the members this project calls.
package org.gardavan.moql;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a record set, in record order.
 */
public class RecordSetDefinition {
    protected final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();

    public RecordSetDefinition(String[] columnNames) {
        for (String name : columnNames) {
            columns.add(new ColumnDefinition(name));
        }
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }
}
