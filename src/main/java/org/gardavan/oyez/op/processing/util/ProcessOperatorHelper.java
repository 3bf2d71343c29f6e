/*
 * Static helpers that turn configured column names into positions, types and payloads within a
 * ColumnSetMetadata. bindColumnInfos and bindIndexes pair each name with an optional payload as
 * filter entries and ask a ColumnNameBasedSelector to resolve them. The to* methods project the
 * resulting ColumnInfo arrays. bindAllIndexes splits all column positions into the named ones and
 * either all or the remaining ones.
 */
package org.gardavan.oyez.op.processing.util;

import java.util.Arrays;
import java.util.List;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.colset.ColumnNameBasedSelector;
import org.gardavan.sengee.colset.FilterEntry;

public abstract class ProcessOperatorHelper {
    /**
     * Linear scan; an empty array yields false.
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
     * With null payloads every filter entry gets a null payload; the result has one index per
     * ColumnInfo the selector returns.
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
     * Fills the caller's array in place and returns it; null or a length mismatch is rejected. The
     * cast to T is unchecked, so a payload of the wrong type fails only where the caller uses the
     * element.
     */
    public static <T> T[] toPayloads(ColumnInfo[] columnInfos, T[] payloads) {
        if (payloads == null || payloads.length != columnInfos.length) {
            throw new IllegalArgumentException("Invalid payloads size!");
        }
        for (int i = 0; i < columnInfos.length; i++) {
            payloads[i] = (T) columnInfos[i].getPayload();
        }
        return payloads;
    }

    /**
     * payloads, when given, is indexed by column position, so it must be at least as long as
     * columns.
     */
    public static FilterEntry[] buildFilterEntries(String[] columns,
                                                   Object[] payloads) {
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

    /**
     * Returns [0] as the sorted indexes of the named columns and [1] as either every index
     * (include) or the rest. It assumes each name binds exactly one column, since the array sizes
     * come from columns.length. Example: 5 columns with names bound to 3 and 1 give
     * {{1,3},{0,2,4}} without include and {{1,3},{0,1,2,3,4}} with it.
     */
    public static int[][] bindAllIndexes(ColumnSetMetadata columnSetMetadata, String[] columns, boolean include) {
        List<ColumnMetadata> metadataList = columnSetMetadata.getColumns();
        int[] indexes = bindIndexes(columnSetMetadata, columns, null);
        // Sorting is required because the loop below walks the indexes in ascending order
        // alongside i.
        Arrays.sort(indexes);
        int[][] columnIndexes = new int[2][];
        int index = 0;
        int[] conditionIndexes = new int[columns.length];
        int[] colNameIndexes;
        if(!include) {
            colNameIndexes = new int[metadataList.size() - columns.length];
        }else{
            colNameIndexes = new int[metadataList.size()];
        }
        for (int i = 0; i < metadataList.size(); i++) {
            if(include){
                colNameIndexes[i] = i;
                if(index < conditionIndexes.length && i == indexes[index]){
                    conditionIndexes[index] = i;
                    index ++;
                }
            }else {

                // The length guard stops lookups once every named column has been matched.
                if (index != indexes.length && i == indexes[index]) {
                    conditionIndexes[index] = i;
                    index++;
                } else {
                    // i - index is the number of unnamed columns seen so far. In the example, i=4
                    // with index=2 fills slot 2.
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
