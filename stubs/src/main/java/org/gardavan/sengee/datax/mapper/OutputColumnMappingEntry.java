// Stand-in for the maker's OutputColumnMappingEntry: only the members this project calls.
package org.gardavan.sengee.datax.mapper;

/**
 * One target column of an output: its name, the input column it takes its value from and its
 * type in the target.
 */
public class OutputColumnMappingEntry<T> {
    protected String name;
    protected String expression;
    protected T dataType;
    protected int index = -1;

    public OutputColumnMappingEntry(String name, String expression, T dataType) {
        this.name = name;
        this.expression = expression;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public T getDataType() {
        return dataType;
    }

    /** The value of this entry's input column in the row (bound by the mapper first). */
    public Object calc(Object[] row) {
        return row[index];
    }

    protected java.util.List<OutputColumnMappingEntry<T>> childMappingEntries = new java.util.ArrayList<OutputColumnMappingEntry<T>>();

    /** The entries of a nested target (empty for a plain column). */
    public java.util.List<OutputColumnMappingEntry<T>> getChildMappingEntries() {
        return childMappingEntries;
    }
}
