// Stand-in for the maker's PhnumExtractorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.phnum;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/** PhnumExtractor's output columns. */
public abstract class PhnumExtractorDescriptor {
    /** Adds "<columnName>_phnums", the array of {phoneText, phoneNumber, offset} maps. */
    public static ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata output, String columnName) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(columnName + "_phnums");
        column.setType(MooColumnSetMetadataLibrary.OBJECT_ARRAY_TYPE);
        output.addColumn(column);
        return output;
    }
}
