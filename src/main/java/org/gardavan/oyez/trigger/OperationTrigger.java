/*
 * Contract for triggers fed by upstream run outcomes and watermarks.
 */
package org.gardavan.oyez.trigger;

public interface OperationTrigger
{
    boolean isActived(String waterMark);

    boolean isTrigged();

    void activate(String operatorId, boolean success);

    void activate(String operatorId, String waterMark);
}
