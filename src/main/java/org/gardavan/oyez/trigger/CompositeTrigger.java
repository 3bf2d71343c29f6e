/*
 * Combines triggers, keyed by destination operator id, into one trigger that fires only when all
 * of them do. Each activation is routed to the child registered for the given id. Every method
 * locks the composite, so children are read and changed under one monitor.
 */
package org.gardavan.oyez.trigger;

import java.util.HashMap;
import java.util.Map;

public class CompositeTrigger implements OperationTrigger
{
    protected Map<String, OperationTrigger> operationTriggerMap = new HashMap<>();

    public synchronized OperationTrigger addTrigger(String destOperatorId, OperationTrigger operationTrigger)
    {
        // Replaces any trigger already registered for the id and returns the replaced one, or
        // null.
        return operationTriggerMap.put(destOperatorId, operationTrigger);
    }

    public synchronized OperationTrigger removeTrigger(String destOperatorId)
    {
        return operationTriggerMap.remove(destOperatorId);
    }

    public synchronized boolean hasTrigger()
    {
        return operationTriggerMap.size() > 0;
    }

    @Override
    public synchronized boolean isActived(String waterMark)
    {
        for (OperationTrigger operationTrigger: operationTriggerMap.values())
        {
           // Stops at the first inactive child, so later children are not queried, and their
           // watermark lists are not pruned. An empty composite reports true here and in
           // isTrigged; hasTrigger tells that case apart.
           if (!operationTrigger.isActived(waterMark))
           {
               return false;
           }
        }
        return true;
    }

    @Override
    public synchronized boolean isTrigged()
    {
        for (OperationTrigger operationTrigger: operationTriggerMap.values())
        {
            if (!operationTrigger.isTrigged())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void activate(String operatorId, boolean success)
    {
        // Ids with no registered trigger are ignored.
        OperationTrigger trigger = operationTriggerMap.get(operatorId);
        if (trigger != null)
        {
            trigger.activate(operatorId, success);
        }
    }

    @Override
    public synchronized void activate(String operatorId, String waterMark)
    {
        OperationTrigger trigger = operationTriggerMap.get(operatorId);
        if (trigger != null)
        {
            trigger.activate(operatorId, waterMark);
        }
    }
}
