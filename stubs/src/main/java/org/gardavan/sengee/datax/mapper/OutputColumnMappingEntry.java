// Stand-in for the maker's OutputColumnMappingEntry: only the members this project calls.
package org.gardavan.sengee.datax.mapper;

import org.gardavan.base.types.DataType;
import org.gardavan.sengee.datax.formater.ColumnDataFormater;

/**
 * One output column of a writer: its name, the input column its value comes from, its data type
 * and that type as the target store names it (T).
 */
public class OutputColumnMappingEntry<T> {
    protected String columnName;
    protected String sourceColumn;
    protected DataType dataType;
    protected T targetType;
    protected int sourceIndex = -1;

    public OutputColumnMappingEntry(String columnName, String sourceColumn, DataType dataType,
            T targetType) {
        this.columnName = columnName;
        this.sourceColumn = sourceColumn;
        this.dataType = dataType;
        this.targetType = targetType;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public T getTargetType() {
        return targetType;
    }

    /**
     * Binds the entry to the input columns; fails when its source column is not among them.
     */
    public void bind(String[] columnNames) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(sourceColumn)) {
                sourceIndex = i;
                return;
            }
        }
        throw new IllegalArgumentException(String.format("There is no input column '%s' for '%s'!",
                sourceColumn, columnName));
    }

    /**
     * The value of the bound input column in this row, converted to the entry's type.
     */
    public Object calc(Object[] row) {
        return ColumnDataFormater.convert(row[sourceIndex], dataType, null);
    }
}
