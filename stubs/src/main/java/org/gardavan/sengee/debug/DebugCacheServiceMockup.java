// Plain stand-in for the platform's debug cache service (in-process, kept while the node runs).
package org.gardavan.sengee.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.sengee.debuger.DebugCacheService;

/**
 * Keeps the cached blocks in memory: block ids "cacheId/portName/n", listed per cache and port in
 * write order.
 */
public class DebugCacheServiceMockup implements DebugCacheService {
    protected final Map<String, List<String>> blockIds = new ConcurrentHashMap<String, List<String>>();
    protected final Map<String, Object> blocks = new ConcurrentHashMap<String, Object>();

    @Override
    public synchronized void putBlock(String cacheId, String portName, Object block) {
        List<String> ids = blockIds.computeIfAbsent(cacheId + "/" + portName,
                k -> new ArrayList<String>());
        String blockId = String.format("%s/%s/%d", cacheId, portName, ids.size());
        blocks.put(blockId, block);
        ids.add(blockId);
    }

    @Override
    public synchronized List<String> getBlocks(String cacheId, String portName) {
        List<String> ids = blockIds.get(cacheId + "/" + portName);
        return ids == null ? null : new ArrayList<String>(ids);
    }

    @Override
    public Object getBlock(String blockId) {
        return blocks.get(blockId);
    }
}
