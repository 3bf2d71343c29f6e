// Stand-in for the maker's ColumnSetMetadataUtils: only the members this project calls.
package org.gardavan.datax.util.sd;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;

public abstract class ColumnSetMetadataUtils {
    /** The column names in row order. */
    public static List<String> getColumnNames(ColumnSetMetadata columnSetMetadata) {
        List<String> names = new ArrayList<String>();
        for (ColumnMetadata column : columnSetMetadata.getColumns()) {
            names.add(column.getName());
        }
        return names;
    }

    /** The columns' data types in row order. */
    public static org.gardavan.base.types.DataType[] extractDataTypes(ColumnSetMetadata columnSetMetadata) {
        org.gardavan.base.types.DataType[] types = new org.gardavan.base.types.DataType[columnSetMetadata.getColumnsCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = columnSetMetadata.getColumns().get(i).getType();
        }
        return types;
    }
}
