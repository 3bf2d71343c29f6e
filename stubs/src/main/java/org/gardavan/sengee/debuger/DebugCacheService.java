// Stand-in for the maker's DebugCacheService: only the members this project calls.
package org.gardavan.sengee.debuger;

import java.util.List;

/**
 * Cached output blocks of a debugging session: the block ids of one cache and port, in write
 * order, and each block's data (a RowSet).
 */
public interface DebugCacheService {
    /** Appends a block (a RowSet) to the blocks of one cache and port. */
    void putBlock(String cacheId, String portName, Object block);

    List<String> getBlocks(String cacheId, String portName);

    Object getBlock(String blockId);
}
