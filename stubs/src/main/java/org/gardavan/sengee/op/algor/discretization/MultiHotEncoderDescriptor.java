// Stand-in for the maker's MultiHotEncoderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.algor.discretization;

import org.apache.commons.math3.linear.RealVector;
import org.gardavan.base.types.ObjectType;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The output column set of a multi-hot encoder: the input columns and one more, outputColumn,
 * holding RealVector objects.
 */
public abstract class MultiHotEncoderDescriptor {
    public static ColumnSetMetadata compileDataOut(ColumnSetMetadata columnSetMetadata, String outputColumn) {
        if (outputColumn == null || outputColumn.isEmpty()) {
            throw new IllegalArgumentException("The parameter 'outputColumn' is empty!");
        }
        GeneralColumnSetMetadata output = new GeneralColumnSetMetadata(columnSetMetadata);
        GeneralColumnMetadata column = new GeneralColumnMetadata(outputColumn);
        column.setType(new ObjectType(RealVector.class));
        output.addColumn(column);
        return output;
    }
}
