// Stand-in for the maker's AbstractDiscretizerDescriptor: only the members this project calls.
package org.gardavan.sengee.op.algor.discretization;

import java.util.List;

import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The output column set of a discretizer: the input columns, then one more column for each
 * output column name that is neither empty nor its source column's name, of the source column's
 * type.
 */
public abstract class AbstractDiscretizerDescriptor {
    public static ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata,
            List<String> columns, List<String> outputColumns) {
        GeneralColumnSetMetadata output = new GeneralColumnSetMetadata(columnSetMetadata);
        for (int i = 0; i < columns.size(); i++) {
            String outputColumn = outputColumns.get(i);
            if (outputColumn == null || outputColumn.isEmpty() || outputColumn.equals(columns.get(i))) {
                continue;
            }
            int index = columnSetMetadata.getColumnIndex(columns.get(i));
            if (index < 0) {
                throw new IllegalArgumentException(String.format("There is no column '%s' in %s!",
                        columns.get(i), columnSetMetadata.getName()));
            }
            ColumnMetadata source = columnSetMetadata.getColumn(index);
            GeneralColumnMetadata column = new GeneralColumnMetadata(outputColumn);
            column.setType(source.getType());
            output.addColumn(column);
        }
        return output;
    }
}
