// Stand-in for the maker's DebugCacheService: only the members this project calls.
package org.gardavan.sengee.debuger;

import java.util.List;

/**
 * Cached output blocks of a debugging session: the block ids of one cache and port, in write
 * order, and each block's data (a RowSet).
 */
public interface DebugCacheService {
    List<String> getBlocks(String cacheId, String portName);

    Object getBlock(String blockId);
}
