/*
 * The default handler's exitOrNot returns true for every operator, row and error message.
 */
package org.gardavan.oyez.op;

import org.gardavan.sengee.op.Operator;

public class DefaultOperatorOperatorExceptionHandler
        implements OperatorExceptionHandler {

    @Override
    public boolean exitOrNot(Operator operator, Object[] row, String errorMessage) {
        return true;
    }
}
