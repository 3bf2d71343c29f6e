/*
 * Builds a GeneralOperationTrigger from string properties; a missing activation condition defaults
 * to ANY and a missing delay defaults to 0.
 */
package org.gardavan.oyez.trigger;

import java.util.Map;

import org.gardavan.oyez.op.StateActivationCondition;

public abstract class OperationTriggerFactory
{
    public static OperationTrigger createOperationTrigger(String operatorId, Map<String, String> props)
    {
        StateActivationCondition activationCondition = StateActivationCondition.ANY;
        String v = props.get(TriggerConstants.PROP_ACTIVATION_CONDITION);
        if (v != null)
        {
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
            // otherwise. Long.valueOf below likewise throws NumberFormatException for a
            // non-numeric delay, given in milliseconds.
            activationCondition = StateActivationCondition.valueOf(v);
        }
        GeneralOperationTrigger operationTrigger = new GeneralOperationTrigger(operatorId, activationCondition);
        v = props.get(TriggerConstants.PROP_DELAY_TIME);
        if (v != null)
        {
            operationTrigger.setDelayTime(Long.valueOf(v));
        }
        return operationTrigger;
    }
}
