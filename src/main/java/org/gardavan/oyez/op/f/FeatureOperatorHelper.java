/*
 * Resolves column names against a column set's metadata through a ColumnNameBasedSelector and
 * turns the selected ColumnInfo entries into the parallel arrays that feature operators use:
 * column indexes, type names and payloads. Both bind methods first pair the names with their
 * optional payloads into FilterEntry objects through buildFilterEntries, then run the selection.
 * bindAllIndexes builds on bindIndexes to split the whole column set into the named columns and
 * the rest. Every method is static and keeps no state.
 */
package org.gardavan.oyez.op.f;

import java.util.Arrays;
import java.util.List;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.colset.ColumnNameBasedSelector;
import org.gardavan.sengee.colset.FilterEntry;

public abstract class FeatureOperatorHelper {
    /**
     * Linear scan of the array; an empty index array gives false.
     */
    protected static boolean inColumns(int index, int[] columnIndexes) {
        for (int i = 0; i < columnIndexes.length; i++) {
            if (columnIndexes[i] == index) {
                return true;
            }
        }
        return false;
    }

    public static ColumnInfo[] bindColumnInfos(
            ColumnSetMetadata columnSetMetadata, String[] columns,
            Object[] payloads) {
        ColumnNameBasedSelector columnNameBasedSelector = new ColumnNameBasedSelector(
                buildFilterEntries(columns, payloads), false);
        return columnNameBasedSelector.select(columnSetMetadata);
    }

    /**
     * Runs the same selection as bindColumnInfos and keeps only each selected column's index, in
     * the order the selector returns them.
     */
    public static int[] bindIndexes(ColumnSetMetadata columnSetMetadata,
                                    String[] columns, Object[] payloads) {
        ColumnNameBasedSelector columnNameBasedSelector = new ColumnNameBasedSelector(
                buildFilterEntries(columns, payloads), false);
        ColumnInfo[] columnInfos = columnNameBasedSelector
                .select(columnSetMetadata);
        int[] columnIndexes = new int[columnInfos.length];
        for (int i = 0; i < columnInfos.length; i++) {
            columnIndexes[i] = columnInfos[i].getColumnIndex();
        }
        return columnIndexes;
    }

    public static int[] toColumnIndexes(ColumnInfo[] columnInfos) {
        int[] columnIndexes = new int[columnInfos.length];
        for (int i = 0; i < columnInfos.length; i++) {
            columnIndexes[i] = columnInfos[i].getColumnIndex();
        }
        return columnIndexes;
    }

    public static DataTypeName[] toColumnTypes(ColumnInfo[] columnInfos) {
        DataTypeName[] dataTypes = new DataTypeName[columnInfos.length];
        for (int i = 0; i < columnInfos.length; i++) {
            dataTypes[i] = columnInfos[i].getColumnMetadata().getType()
                    .getName();
        }
        return dataTypes;
    }

    /**
     * Fills the caller's array in place, so its runtime component type is kept, and its length
     * must equal the number of infos. The cast of each payload is unchecked; a payload that
     * doesn't fit the array's component type throws ArrayStoreException when stored.
     */
    public static <T> T[] toPayloads(ColumnInfo[] columnInfos, T[] payloads) {
        if ((payloads == null) || (payloads.length != columnInfos.length)) {
            throw new IllegalArgumentException("Invalid payloads size!");
        }
        for (int i = 0; i < columnInfos.length; i++) {
            payloads[i] = (T) columnInfos[i].getPayload();
        }
        return payloads;
    }

    public static FilterEntry[] buildFilterEntries(String[] columns,
                                                   Object[] payloads) {
        // A null payloads array gives every entry a null payload; otherwise it must be at least as
        // long as columns, and entry i pairs columns[i] with payloads[i].
        FilterEntry[] filterEntries = new FilterEntry[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object payload = null;
            if (payloads != null) {
                payload = payloads[i];
            }
            filterEntries[i] = new FilterEntry(columns[i], payload);
        }
        return filterEntries;
    }

    // Returns [0] the indexes of the given columns and [1] either all
    // column indexes (include) or the indexes of the remaining columns.
    public static int[][] bindAllIndexes(ColumnSetMetadata columnSetMetadata, String[] columns,
                                         boolean include) {
        List<ColumnMetadata> metadataList = columnSetMetadata.getColumns();
        int[] indexes = bindIndexes(columnSetMetadata, columns, null);
        // Sorting lets the loop below match the selected indexes in one ascending pass, with index
        // pointing at the next one still to be matched.
        Arrays.sort(indexes);
        int[][] columnIndexes = new int[2][];
        int index = 0;
        int[] conditionIndexes = new int[columns.length];
        int[] colNameIndexes = null;
        // Excluding keeps only the columns that were not named, so the second array has room for
        // the total minus the named ones; including keeps every column.
        if (!include) {
            colNameIndexes = new int[metadataList.size() - columns.length];
        } else {
            colNameIndexes = new int[metadataList.size()];
        }
        for (int i = 0; i < metadataList.size(); i++) {
            if (include) {
                colNameIndexes[i] = i;
                if ((index < conditionIndexes.length) && (i == indexes[index])) {
                    conditionIndexes[index] = i;
                    index++;
                }
            } else {
                // Example with five columns and selected indexes {3, 1}, sorted to {1, 3}: i=0
                // goes to slot 0, i=1 matches, i=2 goes to slot 1, i=3 matches, i=4 goes to slot
                // 2, giving [{1, 3}, {0, 2, 4}].
                if ((index != indexes.length) && (i == indexes[index])) {
                    conditionIndexes[index] = i;
                    index++;
                } else {
                    // Subtracting the number of named columns matched so far packs the remaining
                    // indexes without gaps.
                    colNameIndexes[i - index] = i;
                }
            }
        }
        Arrays.sort(conditionIndexes);
        Arrays.sort(colNameIndexes);
        columnIndexes[0] = conditionIndexes;
        columnIndexes[1] = colNameIndexes;
        return columnIndexes;
    }
}
