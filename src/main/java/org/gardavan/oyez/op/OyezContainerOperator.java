package org.gardavan.oyez.op;

import org.gardavan.sengee.op.OperatorTracker;

public interface OyezContainerOperator extends OyezOperator {
    boolean isSelfControler();

    boolean isInputFinished();

    /**
     * Called with the tracker of a child operator once that child finishes.
     */
    void onChildFinished(OperatorTracker operatorTracker);
}
