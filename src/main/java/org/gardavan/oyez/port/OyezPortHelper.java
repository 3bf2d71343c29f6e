/*
 * Stores control data on each row set as tags on its column metadata: the watermark, the time it
 * was tagged, and the sending operator's id. It also carries per-watermark engine variables over
 * to the reading thread by merging them into one thread-local map. That map is what
 * getWaterMarkVariables returns.
 */
package org.gardavan.oyez.port;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.util.thread.ThreadLocalContext;

public abstract class OyezPortHelper
{
    public static void insertWaterMark(PlRowSet plRowSet)
    {
        // Generates a new compressed UUID as the watermark when the caller supplies none.
        plRowSet.getColumnSetMetadata().addTag("tctrl.waterMark", UUIDUtils.compressedUUID());
        plRowSet.getColumnSetMetadata().addTag("tctrl.wmTimestamp", System.currentTimeMillis());
    }

    public static void insertWaterMark(PlRowSet plRowSet, String waterMark)
    {
        plRowSet.getColumnSetMetadata().addTag("tctrl.waterMark", waterMark);
        // The timestamp records when the tag was set, not when the rows were produced.
        plRowSet.getColumnSetMetadata().addTag("tctrl.wmTimestamp", System.currentTimeMillis());
    }

    public static void deleteWaterMark(PlRowSet plRowSet)
    {
        plRowSet.getColumnSetMetadata().removeTag("tctrl.waterMark");
        plRowSet.getColumnSetMetadata().removeTag("tctrl.wmTimestamp");
    }

    public static String getWaterMark(PlRowSet plRowSet)
    {
        return (String)plRowSet.getColumnSetMetadata().getTag("tctrl.waterMark");
    }

    public static boolean hasWaterMark(PlRowSet plRowSet)
    {
        return plRowSet.getColumnSetMetadata().getTag("tctrl.waterMark") != null;
    }

    public static String getFromOperatorId(PlRowSet plRowSet)
    {
        return (String)plRowSet.getColumnSetMetadata().getTag("tctrl.fromOp");
    }

    public static void setFromOperatorId(PlRowSet plRowSet, String fromOperatorId)
    {
        plRowSet.getColumnSetMetadata().addTag("tctrl.fromOp", fromOperatorId);
    }

    public static void deleteFromOperatorId(PlRowSet plRowSet)
    {
        plRowSet.getColumnSetMetadata().removeTag("tctrl.fromOp");
    }

    public static void cacheWaterMarkVariables(FlowPort flowPort, String watermark)
    {
        // A null watermark is looked up under the literal key "null" in the engine properties.
        if (watermark == null)
        {
            watermark = "null";
        }
        // The port's owner must be an AbstractOyezOperator; otherwise this cast throws
        // ClassCastException.
        AbstractOyezOperator operator = (AbstractOyezOperator) flowPort.getOwner();
        EngineContext engineContext = operator.getEngineContext();
        Map<String, Object> vars = engineContext.getProperties(watermark);
        // When this watermark has no variables, the thread-local map is left as it was, so values
        // from earlier reads remain.
        if (vars == null || vars.isEmpty())
        {
            return;
        }
        Map<String, Object> eVars = (Map<String, Object>) ThreadLocalContext.getProperty("tlsWatermarkVars");
        if (eVars == null)
        {
            eVars = new HashMap<>(vars);
        } else
        {
            // Later watermarks overwrite keys they share with earlier ones, while other keys
            // persist on this thread.
            eVars.putAll(vars);
        }
        ThreadLocalContext.setProperty("tlsWatermarkVars", eVars);
    }

    public static Map<String, Object> getWaterMarkVariables(String watermark)
    {
        if (watermark == null)
        {
            watermark = "null";
        }
        // Returns the merged map for the current thread, or null if no read on this thread has
        // cached any variables.
        return (Map<String, Object>) ThreadLocalContext.getProperty("tlsWatermarkVars");
    }

}
