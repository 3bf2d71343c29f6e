// Stand-in for the maker's RecordSetDefinition: only the members this project calls.
package org.gardavan.moql;

import java.util.List;

/** The columns of a record set, in record order. */
public class RecordSetDefinition {
    protected final List<ColumnDefinition> columns;

    public RecordSetDefinition(List<ColumnDefinition> columns) {
        this.columns = columns;
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }
}
