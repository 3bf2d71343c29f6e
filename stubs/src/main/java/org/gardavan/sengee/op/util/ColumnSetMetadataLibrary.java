// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

public abstract class ColumnSetMetadataLibrary {
    /**
     * The layout of a resource row (a connection handed from a ...Conn operator to its readers and
     * writers): connType, dbType, dbName (String) and the live resource object (no data type).
     */
    public static ColumnSetMetadata createResMetadata(String connType) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(connType);
        for (String name : new String[] {"connType", "dbType", "dbName"}) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(name);
            column.setType(DataTypeUtils.STRING_TYPE);
            metadata.addColumn(column);
        }
        metadata.addColumn(new GeneralColumnMetadata("resource"));
        return metadata;
    }
}
