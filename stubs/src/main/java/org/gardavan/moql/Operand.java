// Stand-in for the maker's Operand: only the members this project calls.
package org.gardavan.moql;

/**
 * A compiled MOQL operand (MoqlEngine.createOperand): a constant, or an entity (a row's column)
 * looked up when it is operated.
 */
public interface Operand {
    Object operate(EntityMap entityMap);
}
