// Stand-in for the maker's ColumnSetMetadataUtils: only the members this project calls.
package org.gardavan.datax.util.sd;

import org.gardavan.datax.sd.ColumnSetMetadata;

public abstract class ColumnSetMetadataUtils {
    /**
     * The column names in row order.
     */
    public static String[] getColumnNames(ColumnSetMetadata columnSetMetadata) {
        String[] names = new String[columnSetMetadata.getColumnsCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columnSetMetadata.getColumns().get(i).getName();
        }
        return names;
    }
}
