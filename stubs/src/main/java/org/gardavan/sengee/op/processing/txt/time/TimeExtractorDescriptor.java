// Stand-in for the maker's TimeExtractorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.time;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/** TimeExtractor's output columns. */
public abstract class TimeExtractorDescriptor {
    /** Adds "<columnName>_times", the array of {timeSimilarity, timeText, time, offset} maps. */
    public static ColumnSetMetadata createColumnSetMetadata(ColumnSetMetadata output, String columnName) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(columnName + "_times");
        column.setType(MooColumnSetMetadataLibrary.OBJECT_ARRAY_TYPE);
        output.addColumn(column);
        return output;
    }
}
