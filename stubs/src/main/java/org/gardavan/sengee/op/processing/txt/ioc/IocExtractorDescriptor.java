// Stand-in for the maker's IocExtractorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.ioc;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/** IocExtractor's output columns. */
public abstract class IocExtractorDescriptor {
    /** Adds "<columnName>_iocs", the array of {iocType, ioc, offset} maps, after the input's columns. */
    public static ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata output, String columnName) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(columnName + "_iocs");
        column.setType(MooColumnSetMetadataLibrary.OBJECT_ARRAY_TYPE);
        output.addColumn(column);
        return output;
    }
}
