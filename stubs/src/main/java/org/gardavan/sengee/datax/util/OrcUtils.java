// Stand-in for the maker's OrcUtils: only the members this project calls.
package org.gardavan.sengee.datax.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.MapColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.orc.TypeDescription;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.sengee.util.hadoop.EngineContextHadoopFileSystem;

/**
 * ORC files through Apache ORC's vectorized reader.
 */
public abstract class OrcUtils {
    public static Reader loadReader(EngineContextHadoopFileSystem echfs, String streamName)
            throws IOException {
        return OrcFile.createReader(echfs.toRealPath(streamName),
                OrcFile.readerOptions(new Configuration()).filesystem(echfs.getFileSystem()));
    }

    /**
     * The top-level fields of the file's struct as columns.
     */
    public static ColumnSetMetadata getColumnSetMetadata(Reader reader) {
        TypeDescription schema = reader.getSchema();
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        for (int i = 0; i < schema.getFieldNames().size(); i++) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(schema.getFieldNames().get(i));
            column.setType(toDataType(schema.getChildren().get(i)));
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }

    protected static DataType toDataType(TypeDescription type) {
        switch (type.getCategory()) {
            case BOOLEAN:
                return DataTypeUtils.BOOLEAN_TYPE;
            case BYTE:
            case SHORT:
            case INT:
                return DataTypeUtils.INTEGER_TYPE;
            case LONG:
                return DataTypeUtils.LONG_TYPE;
            case FLOAT:
                return DataTypeUtils.FLOAT_TYPE;
            case DOUBLE:
                return DataTypeUtils.DOUBLE_TYPE;
            case STRING:
            case CHAR:
            case VARCHAR:
                return DataTypeUtils.STRING_TYPE;
            case BINARY:
                return DataTypeUtils.BINARY_TYPE;
            case DECIMAL:
                return DataTypeUtils.BIGDECIMAL_TYPE;
            case TIMESTAMP:
            case DATE:
                return DataTypeUtils.TIMESTAMP_TYPE;
            default:
                return DataTypeUtils.OBJECT_TYPE;
        }
    }

    /**
     * Hands each row (the top-level fields; a struct as a map, a list as a list) to the listener,
     * then closes the reader's rows.
     */
    public static void loadData(Reader reader, DataListener<Object[]> listener) throws IOException {
        TypeDescription schema = reader.getSchema();
        VectorizedRowBatch batch = schema.createRowBatch();
        try (RecordReader rows = reader.rows()) {
            while (rows.nextBatch(batch)) {
                for (int r = 0; r < batch.size; r++) {
                    Object[] row = new Object[batch.numCols];
                    for (int c = 0; c < batch.numCols; c++) {
                        row[c] = read(batch.cols[c], schema.getChildren().get(c), r);
                    }
                    listener.onData(row);
                }
            }
        }
    }

    protected static Object read(ColumnVector vector, TypeDescription type, int r) {
        int i = vector.isRepeating ? 0 : r;
        if (!vector.noNulls && vector.isNull[i]) {
            return null;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                return ((LongColumnVector) vector).vector[i] != 0;
            case BYTE:
            case SHORT:
            case INT:
                return (int) ((LongColumnVector) vector).vector[i];
            case LONG:
                return ((LongColumnVector) vector).vector[i];
            case DATE:
                return new java.util.Date(((LongColumnVector) vector).vector[i] * 86400000L);
            case FLOAT:
                return (float) ((DoubleColumnVector) vector).vector[i];
            case DOUBLE:
                return ((DoubleColumnVector) vector).vector[i];
            case STRING:
            case CHAR:
            case VARCHAR:
                return ((BytesColumnVector) vector).toString(i);
            case BINARY:
                BytesColumnVector bytes = (BytesColumnVector) vector;
                return java.util.Arrays.copyOfRange(bytes.vector[i], bytes.start[i],
                        bytes.start[i] + bytes.length[i]);
            case DECIMAL:
                return ((DecimalColumnVector) vector).vector[i].getHiveDecimal().bigDecimalValue();
            case TIMESTAMP:
                return ((TimestampColumnVector) vector).asScratchTimestamp(i);
            case STRUCT:
                Map<String, Object> struct = new LinkedHashMap<String, Object>();
                for (int f = 0; f < type.getFieldNames().size(); f++) {
                    struct.put(type.getFieldNames().get(f), read(((StructColumnVector) vector).fields[f],
                            type.getChildren().get(f), r));
                }
                return struct;
            case LIST:
                ListColumnVector list = (ListColumnVector) vector;
                List<Object> items = new ArrayList<Object>();
                for (long k = list.offsets[i]; k < list.offsets[i] + list.lengths[i]; k++) {
                    items.add(read(list.child, type.getChildren().get(0), (int) k));
                }
                return items;
            case MAP:
                MapColumnVector map = (MapColumnVector) vector;
                Map<Object, Object> entries = new LinkedHashMap<Object, Object>();
                for (long k = map.offsets[i]; k < map.offsets[i] + map.lengths[i]; k++) {
                    entries.put(read(map.keys, type.getChildren().get(0), (int) k),
                            read(map.values, type.getChildren().get(1), (int) k));
                }
                return entries;
            default:
                throw new IllegalArgumentException(String.format("ORC type '%s' is not supported!", type));
        }
    }
}
