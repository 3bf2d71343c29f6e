/*
 * Single callback returning a boolean for an operator, an array of actions and a message.
 */
package org.gardavan.oyez.op;

import org.gardavan.sengee.op.Operator;

public interface OperatorExceptionHandler {
    boolean exitOrNot(Operator operator, Object[] operatioActions,
            String message);
}
