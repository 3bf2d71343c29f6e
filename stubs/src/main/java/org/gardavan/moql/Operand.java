// Stand-in for the maker's Operand: only the members this project calls.
package org.gardavan.moql;

/**
 * A compiled MOQL operand (MoqlEngine.createOperand): a constant, or an entity (a row's column)
 * looked up when it is operated.
 */
public interface Operand {
    Object operate(EntityMap entityMap);

    /**
     * Binds the operand to a row layout (the column names in order) for operate(Object[]).
     */
    default void bind(java.util.List<String> columnNames) {
    }

    default boolean isBinded() {
        return true;
    }

    /**
     * The operand over a row of the bound layout.
     */
    default Object operate(Object[] row) {
        throw new UnsupportedOperationException("The operand is not bound to a row layout!");
    }

    /**
     * The operand's value with no entities (a constant's value).
     */
    default Object getValue() {
        return operate(new EntityMapImpl());
    }

    /** Binds the operand to a row layout given as an array of column names. */
    default void bind(String[] columnNames) {
        bind(java.util.Arrays.asList(columnNames));
    }
}
