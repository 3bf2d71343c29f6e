package org.gardavan.oyez.op;

import org.gardavan.datax.sd.ColumnSetMetadata;

public interface OutputColumnSetMetadataCreator {
    /**
     * Builds the column metadata for the output port with the given alias.
     */
    ColumnSetMetadata createColumnSetMetadata(String portAlias);
}
