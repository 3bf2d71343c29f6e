// Stand-in for the maker's IOEntity: only the members this project calls.
package org.gardavan.sengee.io;

import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * What was read or written: its media, entity type, location and, where known, its columns.
 */
public interface IOEntity {
    MediaType getMediaType();

    String getEntityType();

    String getLocation();

    ColumnSetMetadata getColumnSetMetadata();
}
