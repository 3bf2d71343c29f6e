// Stand-in for the maker's OutputColumnsMapper: only the members this project calls.
package org.gardavan.sengee.datax.mapper;

import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.moql.MoqlException;

/**
 * The target columns of an output, from a "colMappings" group: each child is one target column,
 * in order. A plain {@code <parameter name="target" value="inputColumn"/>} takes the input column
 * named by its value (the target's own name when blank); a group
 * {@code <parametergroup name="target">} holds "expression" (the input column) and "dataType".
 */
public class OutputColumnsMapper<T> {
    protected List<OutputColumnMappingEntry<T>> entries = new ArrayList<OutputColumnMappingEntry<T>>();
    protected boolean binded = false;

    public OutputColumnsMapper(GroupParameter columnMappings, DataTypeConvertor<T> convertor)
            throws MoqlException {
        if (columnMappings == null) {
            return;
        }
        for (Parameterization p : columnMappings.getParameters()) {
            String expression = null;
            String dataType = null;
            if (p instanceof Parameter) {
                expression = ((Parameter) p).getValue();
            } else if (p instanceof GroupParameter) {
                expression = ((GroupParameter) p).getParameterValue("expression");
                dataType = ((GroupParameter) p).getParameterValue("dataType");
            }
            if (expression == null || expression.trim().isEmpty()) {
                expression = p.getName();
            }
            expression = expression.trim();
            if (!expression.matches("[\\p{L}_][\\p{L}\\p{N}_$.]*")) {
                throw new MoqlException(String.format("Invalid operand '%s'!", expression));
            }
            entries.add(new OutputColumnMappingEntry<T>(p.getName(), expression,
                    convertor.convert(dataType)));
        }
    }

    public boolean isBinded() {
        return binded;
    }

    /** Finds each entry's input column among the names; a missing one is refused. */
    public void bind(List<String> columnNames) {
        for (OutputColumnMappingEntry<T> entry : entries) {
            entry.index = columnNames.indexOf(entry.expression);
            if (entry.index < 0) {
                throw new IllegalArgumentException(String.format(
                        "There is no column '%s' in the input %s!", entry.expression, columnNames));
            }
        }
        binded = true;
    }

    public List<OutputColumnMappingEntry<T>> getColumnMappingEntries() {
        return entries;
    }

    /** The row's values of the entries' input columns, in entry order. */
    public Object[] calc(Object[] row) {
        Object[] values = new Object[entries.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries.get(i).calc(row);
        }
        return values;
    }

    /**
     * The target columns as a column set of that name; an entry's type is kept where it is an
     * engine data type.
     */
    public ColumnSetMetadata toColumnSetMetadata(String name) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        for (OutputColumnMappingEntry<T> entry : entries) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(entry.getName());
            if (entry.getDataType() instanceof DataType) {
                column.setType((DataType) entry.getDataType());
            }
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }
}
