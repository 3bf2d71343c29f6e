// Stand-in for the maker's GdbSchemable: only the members this project calls.
package org.gardavan.sengee.op.util;

import java.util.List;

import org.gardavan.cypher.metadata.CypherColumnType;
import org.gardavan.datax.sd.ColumnMetadata;

/**
 * The flat columns a graph column of the given type expands into.
 */
public interface GdbSchemable {
    List<ColumnMetadata> getColumnMetadatas(CypherColumnType cypherColumnType, List<String> relationLabels);
}
