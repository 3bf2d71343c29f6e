/*
 * Turns the operator's per-port column metadata into serialization schemas, one for each map
 * entry, each named after its port and listing that port's fields in column order.
 */
package org.gardavan.oyez.op.laint.botu;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.serialization.FieldSerializationMetadata;
import org.gardavan.datax.serialization.SerializationSchema;

public abstract class BotuScriptHelper {
    public static List<SerializationSchema> buildSchemas(Map<String, ColumnSetMetadata> columnSetMetadataMap) {
        List<SerializationSchema> serializationSchemas = new LinkedList<>();
        // The list follows the map's iteration order, which for the operator's HashMap is not the
        // order of the settings rows.
        for (Map.Entry<String, ColumnSetMetadata> entry : columnSetMetadataMap.entrySet()) {
            serializationSchemas.add(buildSchema(entry.getKey(), entry.getValue()));
        }
        return serializationSchemas;
    }

    protected static SerializationSchema buildSchema(String name, ColumnSetMetadata columnSetMetadata) {
        return new SerializationSchema(name, toFieldMetadatas(columnSetMetadata));
    }

    protected static List<FieldSerializationMetadata> toFieldMetadatas(ColumnSetMetadata columnSetMetadata) {
        List<FieldSerializationMetadata> fieldSerializationMetadatas = new LinkedList<>();
        // Indexes start at 0 in getColumns order, matching the positions toRow fills, e.g. columns
        // a, b give a at index 0 and b at index 1.
        int i = 0;
        for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
            fieldSerializationMetadatas.add(toFieldMetadata(columnMetadata, i++));
        }

        return fieldSerializationMetadatas;
    }

    protected static FieldSerializationMetadata toFieldMetadata(ColumnMetadata columnMetadata, int index) {
        FieldSerializationMetadata fieldMetadata = new FieldSerializationMetadata();
        fieldMetadata.setName(columnMetadata.getName());
        fieldMetadata.setIndex(index);
        // The data type gets the type's name value, and the business type gets the string that
        // name() returns for it.
        fieldMetadata.setDataType(columnMetadata.getType().getName());
        fieldMetadata.setBizType(columnMetadata.getType().getName().name());

        return fieldMetadata;
    }
}
