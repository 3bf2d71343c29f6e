/*
 * Trigger for a single destination operator, fed either by run outcomes or by watermarks. A run
 * outcome marks it as fired and, when the outcome meets the activation condition, makes it active
 * once delayTime milliseconds have passed. Watermarks are queued in arrival order without
 * duplicates. A watermark check consumes the queue up to the matching entry.
 */
package org.gardavan.oyez.trigger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.oyez.op.StateActivationCondition;

public class GeneralOperationTrigger implements OperationTrigger
{
    protected String destOperatorId;

    protected StateActivationCondition activationCondition = StateActivationCondition.ANY;

    protected long delayTime = 0;

    protected boolean trigged = false;

    protected boolean actived = false;

    protected long activedTime = 0;

    protected List<String> waterMarks = new LinkedList<>();

    public GeneralOperationTrigger(String destOperatorId, StateActivationCondition activationCondition)
    {
        this.destOperatorId = destOperatorId;
        this.activationCondition = activationCondition;
    }

    public String getDestOperatorId()
    {
        return destOperatorId;
    }

    @Override
    public boolean isActived(String waterMark)
    {
        if (waterMark == null)
        {
            // Without a watermark, the trigger counts as active only after activedTime, which is
            // the activation time plus delayTime.
            return actived && System.currentTimeMillis() > activedTime;
        } else
        {
            if (waterMarks.contains(waterMark))
            {
                // Drops every queued watermark older than the match but keeps the match itself:
                // with [a, b, c], checking b leaves [b, c] and returns true.
                clearWaterMarks(waterMark);
                return true;
            } else
            {
                return false;
            }
        }
    }

    protected void clearWaterMarks(String waterMark)
    {
        // clears these previous waterMarkes
        Iterator<String> it = waterMarks.iterator();
        while (it.hasNext())
        {
            String s = it.next();
            if (waterMark.equals(s))
            {
                break;
            }
            it.remove();
        }
    }

    @Override
    public boolean isTrigged()
    {
        // activedTime is set only when the condition matches. An outcome that fails the condition
        // still makes this true once the earlier activedTime has passed, which is 0 if the trigger
        // was never active.
        return trigged && System.currentTimeMillis() > activedTime;
    }

    @Override
    public void activate(String destOperatorId, boolean success)
    {
        if (!this.destOperatorId.equals(destOperatorId))
        {
            return;
        }
        trigged = true;
        // Because && binds tighter than ||, ANY accepts any outcome, SUCCESS accepts only success
        // and FAILURE accepts only failure.
        if (activationCondition == StateActivationCondition.ANY || activationCondition == StateActivationCondition.SUCCESS && success
                || activationCondition == StateActivationCondition.FAILURE && !success)
        {
            actived = true;
            activedTime = System.currentTimeMillis() + delayTime;
        }
    }

    @Override
    public void activate(String operatorId, String waterMark)
    {
        if (!destOperatorId.equals(operatorId))
        {
            return;
        }
        if (waterMark == null)
        {
            return;
        }
        if (waterMarks.contains(waterMark))
        {
            return;
        }
        waterMarks.add(waterMark);
    }

    public void setDelayTime(long delayTime)
    {
        this.delayTime = delayTime;
    }
}
