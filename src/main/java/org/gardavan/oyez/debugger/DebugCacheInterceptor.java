/*
 * Copies each row set written to an operator's output port into the debug cache service while a
 * cachepoint is set. DebuggableOyezEngine creates one instance per operator in cache mode and sets
 * or clears its cachepoint through addCachepoint and removeCachepoint. Reads pass through without
 * any action.
 */
package org.gardavan.oyez.debugger;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.node.AbstractFlowDataInterceptor;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.DebugCacheOperator;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.sengee.debuger.Cachepoint;
import org.gardavan.sengee.debuger.DebugCacheService;

public class DebugCacheInterceptor
        extends AbstractFlowDataInterceptor<PlRowSet> {
    protected boolean cacheMode = true;
    protected DebugCacheService debugCacheService;
    protected Cachepoint cachepoint;

    public DebugCacheInterceptor(OyezOperator operator,
            DebugCacheService debugCacheService) {
        this.debugCacheService = debugCacheService;
        // For an operator of the DebugCacheOperator class this interceptor never pushes to the
        // cache, whatever cachepoint is set.
        if (operator instanceof DebugCacheOperator) {
            cacheMode = false;
        }
    }

    @Override
    protected PlRowSet innerInterceptOnRead(FlowPort<PlRowSet> flowPort,
            PlRowSet rowSet) {
        return null;
    }

    @Override
    protected PlRowSet innerInterceptOnWrite(FlowPort<PlRowSet> flowPort,
            PlRowSet rowSet) {
        // Stored under the cachepoint's cache id and the port name, so each output port of the
        // operator gets its own block.
        if (cacheMode && cachepoint != null) {
            debugCacheService.putBlock(cachepoint.getCacheId(), flowPort.getName(),
                    RowSetUtils.toRowSet(rowSet));
        }
        return null;
    }

    public Cachepoint getCachepoint() {
        return cachepoint;
    }

    public void setCachepoint(Cachepoint cachepoint) {
        this.cachepoint = cachepoint;
    }

}
