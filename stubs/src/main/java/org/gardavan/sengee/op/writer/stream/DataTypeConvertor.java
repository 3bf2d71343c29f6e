// Stand-in for the maker's DataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.stream;

import java.util.function.Function;

import org.gardavan.base.types.DataType;

/**
 * The type convertor of the file writers: a file keeps the engine's own data types.
 */
public class DataTypeConvertor implements Function<DataType, DataType> {
    @Override
    public DataType apply(DataType dataType) {
        return dataType;
    }
}
