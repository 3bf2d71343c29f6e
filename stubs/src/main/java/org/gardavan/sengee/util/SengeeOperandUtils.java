// Stand-in for the maker's SengeeOperandUtils: only the members this project calls.
package org.gardavan.sengee.util;

import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.moql.engine.MoqlEngine;

/**
 * Operands of operator parameters: a column name, a quoted text or a number (MoqlEngine.createOperand).
 */
public abstract class SengeeOperandUtils {
    public static Operand createOperand(String text) throws MoqlException {
        return MoqlEngine.createOperand(text);
    }
}
