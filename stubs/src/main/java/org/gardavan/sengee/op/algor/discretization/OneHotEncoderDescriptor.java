// Stand-in for the maker's OneHotEncoderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.algor.discretization;

import java.util.List;

import org.apache.commons.math3.linear.RealVector;
import org.gardavan.base.types.ObjectType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * The output column set of a one-hot encoder: as a discretizer's, with every output column (the
 * source column itself when its output name is empty) holding RealVector objects.
 */
public abstract class OneHotEncoderDescriptor extends AbstractDiscretizerDescriptor {
    public static ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata,
            List<String> columns, List<String> outputColumns) {
        ColumnSetMetadata output = AbstractDiscretizerDescriptor.createOutputColumnSetMetadata(columnSetMetadata,
                columns, outputColumns);
        for (int i = 0; i < columns.size(); i++) {
            String name = outputColumns.get(i) == null || outputColumns.get(i).isEmpty() ? columns.get(i)
                    : outputColumns.get(i);
            ColumnMetadata column = output.getColumn(name);
            column.setType(new ObjectType(RealVector.class));
        }
        return output;
    }
}
