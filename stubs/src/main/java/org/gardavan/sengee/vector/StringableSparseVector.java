// Stand-in for the maker's StringableSparseVector: only the members this project calls.
package org.gardavan.sengee.vector;

import org.apache.commons.math3.linear.OpenMapRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * A sparse vector whose text is "(dimension,[indexes],[values])" of its non-zero entries, such as
 * "(3,[1],[1.0])".
 */
public class StringableSparseVector extends OpenMapRealVector {
    private static final long serialVersionUID = 1L;

    public StringableSparseVector(int dimension) {
        super(dimension);
    }

    public StringableSparseVector(RealVector vector) {
        super(vector);
    }

    @Override
    public String toString() {
        StringBuilder indexes = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < getDimension(); i++) {
            double value = getEntry(i);
            if (value != 0d) {
                indexes.append(indexes.length() == 0 ? "" : ",").append(i);
                values.append(values.length() == 0 ? "" : ",").append(value);
            }
        }
        return String.format("(%d,[%s],[%s])", getDimension(), indexes, values);
    }
}
