// Stand-in for the maker's column-mapping type converter: turns the data type named in a mapping into the target's type.
package org.gardavan.sengee.datax.mapper;

public interface DataTypeConvertor<T> {
    /** The target's type for the name (such as "Long"); a blank name gives null (the target picks). */
    T convert(String dataType);
}
