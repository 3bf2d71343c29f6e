/*
 * On each read, takes the watermark tag from the row set it returns and records the read time. It
 * then merges any engine variables for that watermark into the reading thread's context through
 * OyezPortHelper.
 */
package org.gardavan.oyez.port;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.InputPort;

public class OyezInputPort extends InputPort<PlRowSet>
{
    protected String waterMark;
    protected long lastReadTime = 0;

    public OyezInputPort(FlowPortMetadata flowPortMetadata, FlowNode owner)
    {
        super(flowPortMetadata, owner);
    }

    public OyezInputPort(String name, FlowNode owner)
    {
        super(name, owner);
    }

    @Override
	public PlRowSet read()
	{
		PlRowSet plRowSet = super.read();
        waterMark = OyezPortHelper.getWaterMark(plRowSet);
        lastReadTime = System.currentTimeMillis();
        OyezPortHelper.cacheWaterMarkVariables(this, waterMark);
		return plRowSet;
	}

    public String getWaterMark()
    {
        return waterMark;
    }

    public long getLastReadTime()
    {
        return lastReadTime;
    }

    /**
     * Peeks at the oldest queued row set without removing it; returns null when the queue is empty
     * or when that row set has no watermark tag.
     */
    public String lookWaterMark()
    {
        synchronized (dataSet)
        {
            if (dataSet.size() > 0)
            {
                return OyezPortHelper.getWaterMark(dataSet.get(0));
            }
        }
        return null;
    }
}
