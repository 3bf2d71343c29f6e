/*
 * Shared names for the trigger ports, the trigger connection, the trigger row columns used by
 * OperationTriggerUtils, and the property keys read by OperationTriggerFactory.
 */
package org.gardavan.oyez.trigger;

public abstract class TriggerConstants
{
    public static final String TRIGGER_IN_PORT = "triggerIn";

    public static final String TRIGGER_OUT_PORT = "triggerOut";

    public static final String TRIGGER_CONNECTION = "trigger";

    public static final String COLN_OPERATOR_ID = "operatorId";

    public static final String COLN_WATERMARK = "watermark";

    public static final String COLN_RUNNING_SUCCESS = "success";

    public static final String COLN_ERROR_MESSAGE = "errorMsg";

    /**
     * Its value must be a StateActivationCondition constant name; the delay value is in
     * milliseconds.
     */
    public static final String PROP_ACTIVATION_CONDITION = "activationCondition";

    public static final String PROP_DELAY_TIME = "delayTime";

    public static final String FDT_TRIGGER = "/trigger";
}
