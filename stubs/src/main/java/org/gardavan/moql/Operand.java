// Stand-in for the maker's Operand: only the members this project calls.
package org.gardavan.moql;

/**
 * A compiled MOQL operand (MoqlEngine.createOperand): a constant, or an entity (a row's column)
 * looked up when it is operated.
 */
public interface Operand {
    Object operate(EntityMap entityMap);

    /** Binds the column names, in order, of the rows that operate(Object[]) is given; this operand takes none. */
    default void bind(String[] columnNames) {
        throw new UnsupportedOperationException("This operand takes an EntityMap, not bound rows!");
    }

    /** Operates on a row whose columns are the bound names. */
    default Object operate(Object[] row) {
        throw new UnsupportedOperationException("This operand takes an EntityMap, not bound rows!");
    }
}
