// Stand-in for the maker's GeneralRowSet: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row set holding its rows in a list. The column metadata given is copied, so tags set on one
 * row set never show on another.
 */
public class GeneralRowSet implements RowSet {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected ColumnSetMetadata columnSetMetadata;
    protected List<Serializable[]> rows = new ArrayList<Serializable[]>();

    public GeneralRowSet(String name, ColumnSetMetadata columnSetMetadata) {
        this.name = name;
        this.columnSetMetadata = new GeneralColumnSetMetadata(columnSetMetadata);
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
    public List<Serializable[]> getRows() {
        return rows;
    }

    @Override
    public int getRowsCount() {
        return rows.size();
    }

    @Override
    public void addRow(Serializable[] row) {
        rows.add(row);
    }

    @Override
    public void addRows(List<Serializable[]> rows) {
        this.rows.addAll(rows);
    }

    @Override
    public String toString() {
        return String.format("%s%s: %d rows", name, columnSetMetadata.getColumns(), rows.size());
    }
}
