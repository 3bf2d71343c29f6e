// Stand-in for the maker's ProtoBufHelper: only the members this project calls.
package org.gardavan.sengee.datax.flatter.protobuf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.github.os72.protobuf.dynamic.DynamicSchema;
import com.github.os72.protocjar.Protoc;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import org.apache.commons.io.FileUtils;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;

/**
 * Protocol Buffers messages of a .proto schema text, compiled at run time with protoc (protoc-jar).
 * A class name is the message's full name ("demo.Person"). Beside it the schema gets a rows
 * message "<name>Rows" with one repeated field "rows" of it: a writer's whole file is one rows
 * message.
 */
public abstract class ProtoBufHelper {
    public static final String ROWS_SUFFIX = "Rows";

    /**
     * Compiles the schema with its rows message.
     */
    public static DynamicSchema buildRowsDynamicSchema(byte[] schema, String clazzName)
            throws Exception {
        String simpleName = clazzName.substring(clazzName.lastIndexOf('.') + 1);
        String text = new String(schema, StandardCharsets.UTF_8) + String.format(
                "%nmessage %s%s { repeated %s rows = 1; }%n", simpleName, ROWS_SUFFIX, simpleName);
        File dir = Files.createTempDirectory("oyez-proto").toFile();
        try {
            File proto = new File(dir, "schema.proto");
            File desc = new File(dir, "schema.desc");
            FileUtils.writeStringToFile(proto, text, StandardCharsets.UTF_8);
            int code = Protoc.runProtoc(new String[] { "-I" + dir.getAbsolutePath(),
                    "--include_imports", "--descriptor_set_out=" + desc.getAbsolutePath(),
                    proto.getAbsolutePath() });
            if (code != 0) {
                throw new IOException(String.format("protoc failed (%d) on the schema of '%s'!",
                        code, clazzName));
            }
            return DynamicSchema.parseFrom(Files.readAllBytes(desc.toPath()));
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    public static Descriptor getDescriptor(DynamicSchema dynamicSchema, String clazzName) {
        Descriptor descriptor = dynamicSchema.getMessageDescriptor(clazzName);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("There is no message '%s'!", clazzName));
        }
        return descriptor;
    }

    public static DynamicMessage buildRowsMessage(DynamicSchema dynamicSchema, String clazzName,
            List entities) {
        Descriptor rows = getDescriptor(dynamicSchema, clazzName + ROWS_SUFFIX);
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(rows);
        FieldDescriptor field = rows.findFieldByName("rows");
        for (Object entity : entities) {
            builder.addRepeatedField(field, entity);
        }
        return builder.build();
    }

    /**
     * The stream is one clazzName message; the entity is its field map.
     */
    public static EntityMap buildEntityMap(String name, byte[] schema, String clazzName,
            InputStream inputStream) throws Exception {
        return parse(name, buildRowsDynamicSchema(schema, clazzName), clazzName, inputStream);
    }

    /**
     * The stream is one rows message (as ProtoBufWriter writes a file); the entity is its field
     * map, whose "rows" lists the messages.
     */
    public static EntityMap buildRowsEntityMap(String name, byte[] schema, String clazzName,
            InputStream inputStream) throws Exception {
        return parse(name, buildRowsDynamicSchema(schema, clazzName), clazzName + ROWS_SUFFIX,
                inputStream);
    }

    protected static EntityMap parse(String name, DynamicSchema dynamicSchema, String clazzName,
            InputStream inputStream) throws IOException {
        DynamicMessage message = DynamicMessage.parseFrom(getDescriptor(dynamicSchema, clazzName),
                inputStream);
        EntityMapImpl entityMap = new EntityMapImpl();
        entityMap.putEntity(name, toMap(message));
        return entityMap;
    }

    /**
     * The message's fields by name: a nested message is a map, a repeated field a list, an enum
     * its name, bytes a byte array; an unset field has its default value.
     */
    public static Map<String, Object> toMap(Message message) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (FieldDescriptor field : message.getDescriptorForType().getFields()) {
            if (field.isRepeated()) {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
                    list.add(toJava(message.getRepeatedField(field, i)));
                }
                map.put(field.getName(), list);
            } else if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                    && !message.hasField(field)) {
                map.put(field.getName(), null);
            } else {
                map.put(field.getName(), toJava(message.getField(field)));
            }
        }
        return map;
    }

    protected static Object toJava(Object value) {
        if (value instanceof Message) {
            return toMap((Message) value);
        }
        if (value instanceof EnumValueDescriptor) {
            return ((EnumValueDescriptor) value).getName();
        }
        if (value instanceof ByteString) {
            return ((ByteString) value).toByteArray();
        }
        return value;
    }
}
