// Stand-in for the maker's ParquetUtils: only the members this project calls.
package org.gardavan.sengee.datax.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.hadoop.ParquetReader;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * Parquet files read as Avro records.
 */
public abstract class ParquetUtils {
    /**
     * Hands every record to the listener, then closes the reader.
     */
    public static void loadData(ParquetReader<GenericRecord> reader,
            DataListener<GenericRecord> listener) throws IOException {
        try {
            for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
                listener.onData(record);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * The record's fields as columns, in schema order.
     */
    public static ColumnSetMetadata getColumnSetMetadata(GenericRecord record) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        for (Schema.Field field : record.getSchema().getFields()) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(field.name());
            column.setType(toDataType(field.schema()));
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }

    protected static DataType toDataType(Schema schema) {
        switch (schema.getType()) {
            case STRING:
            case ENUM:
                return DataTypeUtils.STRING_TYPE;
            case INT:
                return DataTypeUtils.INTEGER_TYPE;
            case LONG:
                return DataTypeUtils.LONG_TYPE;
            case FLOAT:
                return DataTypeUtils.FLOAT_TYPE;
            case DOUBLE:
                return DataTypeUtils.DOUBLE_TYPE;
            case BOOLEAN:
                return DataTypeUtils.BOOLEAN_TYPE;
            case BYTES:
            case FIXED:
                return DataTypeUtils.BINARY_TYPE;
            case UNION:
                for (Schema type : schema.getTypes()) {
                    if (type.getType() != Schema.Type.NULL) {
                        return toDataType(type);
                    }
                }
                return DataTypeUtils.OBJECT_TYPE;
            default:
                return DataTypeUtils.OBJECT_TYPE;
        }
    }

    /**
     * The record's values in schema order: text as String, bytes as byte[], a nested record as a
     * map, an array as a list.
     */
    public static Object[] readRow(GenericRecord record) {
        List<Schema.Field> fields = record.getSchema().getFields();
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = toJava(record.get(i));
        }
        return row;
    }

    protected static Object toJava(Object value) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        if (value instanceof GenericRecord) {
            GenericRecord record = (GenericRecord) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Schema.Field field : record.getSchema().getFields()) {
                map.put(field.name(), toJava(record.get(field.pos())));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                list.add(toJava(o));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey().toString(), toJava(e.getValue()));
            }
            return map;
        }
        return value;
    }
}
