// Stand-in for the maker's ColumnSetSelector: only the members this project calls.
package org.gardavan.sengee.colset;

import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * Picks columns of a column set.
 */
public interface ColumnSetSelector {
    ColumnInfo[] select(ColumnSetMetadata columnSetMetadata);
}
