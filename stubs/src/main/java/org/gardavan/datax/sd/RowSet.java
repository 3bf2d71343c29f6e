// Stand-in for the maker's RowSet: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable row set, as kept and handed out by services (debug data, samples): a name, the
 * column metadata and rows whose values are listed in column order.
 */
public interface RowSet extends Serializable {
    String getName();

    ColumnSetMetadata getColumnSetMetadata();

    /** The live list of rows. */
    List<Serializable[]> getRows();

    int getRowsCount();

    void addRow(Serializable[] row);

    void addRows(List<Serializable[]> rows);
}
