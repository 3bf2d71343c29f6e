// Stand-in for the maker's AbstractWebDownloaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

/**
 * The downloaders' output layouts: a downloaded stream (the /dataStream columns, streamName being
 * the URL, plus the file name) and a status row per URL.
 */
public abstract class AbstractWebDownloaderDescriptor {
    public static ColumnSetMetadata createDownloadedStreamMetadata() {
        ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary.createDataStreamMetadata();
        GeneralColumnMetadata column = new GeneralColumnMetadata("fileName");
        column.setType(DataTypeUtils.STRING_TYPE);
        ((GeneralColumnSetMetadata) columnSetMetadata).addColumn(column);
        return columnSetMetadata;
    }

    public static ColumnSetMetadata createDownloadedMetadata() {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("downloaded");
        String[] names = { "url", "downloaded", "failureReason" };
        Object[] types = { DataTypeUtils.STRING_TYPE, DataTypeUtils.BOOLEAN_TYPE, DataTypeUtils.STRING_TYPE };
        for (int i = 0; i < names.length; i++) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(names[i]);
            column.setType((org.gardavan.base.types.DataType) types[i]);
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }
}
