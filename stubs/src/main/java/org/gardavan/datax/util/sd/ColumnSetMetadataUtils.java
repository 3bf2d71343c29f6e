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

    /**
     * The indexes of the named columns, in the order of the names; a name the column set lacks
     * throws IllegalArgumentException.
     */
    public static int[] getColumnIndexes(ColumnSetMetadata columnSetMetadata, String[] columns) {
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = columnSetMetadata.getColumnIndex(columns[i]);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException(String.format("There is no column '%s' in %s!",
                        columns[i], columnSetMetadata.getName()));
            }
        }
        return indexes;
    }

    /**
     * A column name made of the text's letters, digits and '_', each other character replaced by
     * '_' ("is yes?" gives "is_yes_").
     */
    public static String regularizeColumnName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
