// Stand-in for the maker's ColumnInfo: only the members this project calls.
package org.gardavan.sengee.colset;

import org.gardavan.datax.sd.ColumnMetadata;

/**
 * A selected column: its index in the column set, its metadata and the payload of the entry that
 * selected it.
 */
public class ColumnInfo {
    protected final int columnIndex;
    protected final ColumnMetadata columnMetadata;
    protected final Object payload;

    public ColumnInfo(int columnIndex, ColumnMetadata columnMetadata, Object payload) {
        this.columnIndex = columnIndex;
        this.columnMetadata = columnMetadata;
        this.payload = payload;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public ColumnMetadata getColumnMetadata() {
        return columnMetadata;
    }

    public Object getPayload() {
        return payload;
    }
}
