// Stand-in for the maker's EsDataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

import org.gardavan.sengee.datax.mapper.DataTypeConvertor;

/**
 * A mapping's data type for an Elasticsearch field: the field type's name as written
 * ("keyword", "long", "dense_vector", ...).
 */
public class EsDataTypeConvertor implements DataTypeConvertor<String> {
    @Override
    public String convert(String dataType) {
        return dataType == null || dataType.trim().isEmpty() ? null : dataType.trim();
    }
}
