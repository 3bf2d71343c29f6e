// Stand-in for the maker's ColumnSetMetadataUtils: only the members this project calls.
package org.gardavan.datax.util.sd;

import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * Column lookups on column sets.
 */
public abstract class ColumnSetMetadataUtils {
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
