// Stand-in for the maker's DataTypeName: only the members this project calls.
package org.gardavan.base.types;

/**
 * The names of the data types; a DataType's getName() is one of these.
 */
public enum DataTypeName {
    String, Integer, Long, Float, Double, Boolean, Timestamp, Array, NDArray, Object, Map, Binary, Null, BigDecimal
}
