// Stand-in for the maker's Operand: only the members this project calls.
package org.gardavan.moql;

/**
 * A compiled MOQL operand (MoqlEngine.createOperand): a constant, or an entity (a row's column)
 * looked up when it is operated.
 */
public interface Operand {
    Object operate(EntityMap entityMap);

    /** Binds the column names whose row values operate(Object[]) takes as its entities. */
    default void bind(String[] columnNames) {
        throw new UnsupportedOperationException("This operand takes no rows!");
    }

    /** The operand over a row of the columns given to bind. */
    default Object operate(Object[] row) {
        throw new UnsupportedOperationException("This operand takes no rows!");
    }
}
