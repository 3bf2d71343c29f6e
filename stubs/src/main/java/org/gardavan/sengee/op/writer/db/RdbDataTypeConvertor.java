// Stand-in for the maker's RdbDataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

import java.sql.JDBCType;
import java.sql.Types;

import org.gardavan.sengee.datax.mapper.DataTypeConvertor;

/**
 * A mapping's data type as a java.sql.Types code: the engine's names (String, Integer, Long,
 * Float, Double, Boolean, Timestamp) or a JDBC type name (VARCHAR, BIGINT, ...), any case.
 */
public class RdbDataTypeConvertor implements DataTypeConvertor<Integer> {
    @Override
    public Integer convert(String dataType) {
        if (dataType == null || dataType.trim().isEmpty()) {
            return null;
        }
        switch (dataType.trim().toLowerCase()) {
            case "string":
                return Types.VARCHAR;
            case "long":
                return Types.BIGINT;
            case "float":
                return Types.REAL;
            default:
                return JDBCType.valueOf(dataType.trim().toUpperCase()).getVendorTypeNumber();
        }
    }
}
