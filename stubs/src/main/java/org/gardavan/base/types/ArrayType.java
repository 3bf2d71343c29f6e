// Stand-in for the maker's ArrayType: only the members this project calls.
package org.gardavan.base.types;

/**
 * The type of an array column whose elements have the given type (Array[element]).
 */
public class ArrayType extends DataType {
    private static final long serialVersionUID = 1L;

    public ArrayType(DataType elementType) {
        super(DataTypeName.Array, Object.class, elementType);
    }
}
