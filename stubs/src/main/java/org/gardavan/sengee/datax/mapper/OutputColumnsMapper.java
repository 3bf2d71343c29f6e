// Stand-in for the maker's OutputColumnsMapper: only the members this project calls.
package org.gardavan.sengee.datax.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.moql.MoqlException;

/**
 * A writer's output columns, read from the colMappings parameter group: its table "mappings" has
 * the columns columnName (the output name), expression (the input column it takes) and columnType
 * (a DataTypeName; String when missing). The type convertor names each type as the target store
 * does. A missing group gives no entries.
 */
public class OutputColumnsMapper<T> {
    protected List<OutputColumnMappingEntry<T>> columnMappingEntries = new ArrayList<OutputColumnMappingEntry<T>>();
    protected boolean binded = false;

    public OutputColumnsMapper(GroupParameter columnMappings, Function<DataType, T> typeConvertor)
            throws MoqlException {
        if (columnMappings == null) {
            return;
        }
        Parameterization mappings = columnMappings.getParameter("mappings");
        if (!(mappings instanceof TableParameter)) {
            return;
        }
        for (RowParameter row : ((TableParameter) mappings).getParameters()) {
            String name = row.getParameterValue("columnName");
            String expression = row.getParameterValue("expression", name);
            if (name == null || expression == null || expression.trim().isEmpty()) {
                throw new MoqlException(String.format("Invalid expression '%s'!", expression));
            }
            DataType type = DataTypeUtils.createDataType(
                    DataTypeName.valueOf(row.getParameterValue("columnType", "String")), null, null);
            columnMappingEntries.add(new OutputColumnMappingEntry<T>(name, expression.trim(), type,
                    typeConvertor.apply(type)));
        }
    }

    public List<OutputColumnMappingEntry<T>> getColumnMappingEntries() {
        return columnMappingEntries;
    }

    public boolean isBinded() {
        return binded;
    }

    public void bind(String[] columnNames) {
        for (OutputColumnMappingEntry<T> entry : columnMappingEntries) {
            entry.bind(columnNames);
        }
        binded = true;
    }

    public ColumnSetMetadata toColumnSetMetadata(String name) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        for (OutputColumnMappingEntry<T> entry : columnMappingEntries) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(entry.getColumnName());
            column.setType(entry.getDataType());
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }
}
