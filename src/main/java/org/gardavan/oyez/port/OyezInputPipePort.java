/*
 * Records whether data has arrived since the last check. innerWrite sets a flag before passing the
 * row set to the inherited write path. isReady reads and clears that flag under the same lock, so
 * each run of arrivals answers true once.
 */
package org.gardavan.oyez.port;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;

public class OyezInputPipePort extends OyezOutputPort
{
    protected volatile boolean isReady = false;

    public OyezInputPipePort(FlowPortMetadata flowPortMetadata, FlowNode owner)
    {
        super(flowPortMetadata, owner);
    }

    public OyezInputPipePort(String name, FlowNode owner)
    {
        super(name, owner);
    }

    @Override
    public boolean isReady()
    {
        synchronized (this)
        {
            boolean ret = isReady;
            isReady = false;
            return ret;
        }
    }

    @Override
    protected void innerWrite(PlRowSet rowSet)
    {
        synchronized (this)
        {
            isReady = true;
        }
        super.innerWrite(rowSet);
    }
}
