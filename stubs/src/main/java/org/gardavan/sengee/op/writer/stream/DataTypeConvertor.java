// Stand-in for the maker's DataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.stream;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;

/**
 * The type convertor of the file writers: a file keeps the engine's own data types ("Long" is
 * the Long type); a blank name gives null.
 */
public class DataTypeConvertor implements org.gardavan.sengee.datax.mapper.DataTypeConvertor<DataType> {
    @Override
    public DataType convert(String dataType) {
        return dataType == null || dataType.trim().isEmpty() ? null : DataTypeUtils.createDataType(dataType);
    }
}
