// Stand-in for the maker's NDArrayType: only the members this project calls.
package org.gardavan.base.types;

/**
 * An n-dimensional array of one element type; its values are Java arrays.
 */
public class NDArrayType extends DataType {
    private static final long serialVersionUID = 1L;

    protected final int dimension;

    public NDArrayType(int dimension, DataType elementType) {
        super(DataTypeName.NDArray, Object.class, elementType);
        this.dimension = dimension;
    }

    /**
     * E.g. "NDArray[Long;1]" for a one-dimensional array of Long.
     */
    @Override
    public String getType() {
        String type = super.getType();
        return String.format("%s;%d]", type.substring(0, type.length() - 1), dimension);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof NDArrayType && ((NDArrayType) obj).dimension == dimension;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + dimension;
    }
}
