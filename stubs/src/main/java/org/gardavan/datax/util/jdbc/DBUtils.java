// Stand-in for the maker's DBUtils: only the members this project calls.
package org.gardavan.datax.util.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * JDBC helpers: row-set metadata from a result set's columns, rows read as the metadata's types,
 * and prepared-statement parameters filled by SQL type.
 */
public abstract class DBUtils {
    /**
     * One column per result column (its label), typed from its SQL type: integer types up to INTEGER
     * as Integer, BIGINT as Long, REAL as Float, the other numbers as Double, BOOLEAN/BIT as
     * Boolean, dates and times as Timestamp, anything else as String.
     */
    public static ColumnSetMetadata createColumnSetMetadata(String name, ResultSetMetaData metaData)
            throws SQLException {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(metaData.getColumnLabel(i));
            column.setType(toDataType(metaData.getColumnType(i)));
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }

    protected static DataType toDataType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataTypeUtils.INTEGER_TYPE;
            case Types.BIGINT:
                return DataTypeUtils.LONG_TYPE;
            case Types.REAL:
                return DataTypeUtils.FLOAT_TYPE;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataTypeUtils.DOUBLE_TYPE;
            case Types.BIT:
            case Types.BOOLEAN:
                return DataTypeUtils.BOOLEAN_TYPE;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataTypeUtils.TIMESTAMP_TYPE;
            default:
                return DataTypeUtils.STRING_TYPE;
        }
    }

    /**
     * The current row of the result set, each cell read as its column's type (SQL NULL stays null).
     */
    public static Object[] readRow(ColumnSetMetadata columnSetMetadata, ResultSet resultSet)
            throws SQLException {
        Object[] row = new Object[columnSetMetadata.getColumnsCount()];
        for (int i = 0; i < row.length; i++) {
            DataType type = columnSetMetadata.getColumns().get(i).getType();
            Object value;
            switch (type.getName()) {
                case Integer:
                    value = resultSet.getInt(i + 1);
                    break;
                case Long:
                    value = resultSet.getLong(i + 1);
                    break;
                case Float:
                    value = resultSet.getFloat(i + 1);
                    break;
                case Double:
                    value = resultSet.getDouble(i + 1);
                    break;
                case Boolean:
                    value = resultSet.getBoolean(i + 1);
                    break;
                case Timestamp:
                    value = resultSet.getTimestamp(i + 1);
                    break;
                default:
                    value = resultSet.getString(i + 1);
            }
            row[i] = resultSet.wasNull() ? null : value;
        }
        return row;
    }

    /**
     * Sets parameter index to the value; sqlType (a java.sql.Types code) may be null, then the
     * driver picks the type from the value. A java.util.Date goes as a Timestamp.
     */
    public static void fillPreparedStatment(PreparedStatement preparedStatement, int index, Integer sqlType,
            Object value) throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, sqlType == null ? Types.NULL : sqlType);
            return;
        }
        if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
            value = new Timestamp(((Date) value).getTime());
        } else if (value instanceof BigDecimal && sqlType == null) {
            sqlType = Types.DECIMAL;
        }
        if (sqlType == null) {
            preparedStatement.setObject(index, value);
        } else {
            preparedStatement.setObject(index, value, sqlType);
        }
    }
}
