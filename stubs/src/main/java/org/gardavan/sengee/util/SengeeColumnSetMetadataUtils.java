// Stand-in for the maker's SengeeColumnSetMetadataUtils: only the members this project calls.
package org.gardavan.sengee.util;

import java.util.Arrays;

import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * Column attributes the platform keeps beside the column set.
 */
public abstract class SengeeColumnSetMetadataUtils {
    /**
     * The weight of each column, in column order. The column metadata here carry no weights, so
     * every column weighs 1.
     */
    public static double[] getColumnsWeights(ColumnSetMetadata columnSetMetadata) {
        double[] weights = new double[columnSetMetadata.getColumnsCount()];
        Arrays.fill(weights, 1d);
        return weights;
    }
}
