// Stand-in for the maker's GdColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

public abstract class GdColumnSetMetadataLibrary {
    /** An empty row set of that name with a copy of the columns. */
    public static PlRowSet createRowSet(String name, ColumnSetMetadata columnSetMetadata) {
        return new GeneralPlRowSet(name, new GeneralColumnSetMetadata(columnSetMetadata));
    }
}
