// Stand-in for the maker's ProtoBufSetter: only the members this project calls.
package org.gardavan.sengee.datax.setter.protobuf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import com.github.os72.protobuf.dynamic.DynamicSchema;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.sengee.datax.flatter.protobuf.ProtoBufHelper;
import org.gardavan.sengee.datax.setter.StructureDataSetter;

/**
 * Builds a DynamicMessage of the schema's clazzName message. Values are converted to the field's
 * type; a field the message has not is refused.
 */
public class ProtoBufSetter extends StructureDataSetter {
    protected Descriptor descriptor;
    protected DynamicMessage.Builder builder;

    public ProtoBufSetter(byte[] schema, String clazzName) throws Exception {
        DynamicSchema dynamicSchema = ProtoBufHelper.buildRowsDynamicSchema(schema, clazzName);
        descriptor = ProtoBufHelper.getDescriptor(dynamicSchema, clazzName);
        reset();
    }

    @Override
    protected void setField(String[] path, Object value) {
        if (value == null) {
            return;
        }
        set(builder, path, 0, value);
    }

    protected void set(DynamicMessage.Builder b, String[] path, int i, Object value) {
        FieldDescriptor field = b.getDescriptorForType().findFieldByName(path[i]);
        if (field == null) {
            throw new IllegalArgumentException(String.format("Message '%s' has no field '%s'!",
                    b.getDescriptorForType().getFullName(), path[i]));
        }
        if (i < path.length - 1) {
            DynamicMessage.Builder child = DynamicMessage.newBuilder(field.getMessageType());
            if (b.hasField(field)) {
                child.mergeFrom((DynamicMessage) b.getField(field));
            }
            set(child, path, i + 1, value);
            b.setField(field, child.build());
        } else if (field.isRepeated()) {
            for (Object v : value instanceof Collection ? (Collection<?>) value
                    : java.util.Collections.singletonList(value)) {
                b.addRepeatedField(field, convert(field, v));
            }
        } else {
            b.setField(field, convert(field, value));
        }
    }

    protected Object convert(FieldDescriptor field, Object value) {
        String text = DataTypeUtils.toString(value, null).trim();
        switch (field.getJavaType()) {
            case INT:
                return value instanceof Number ? ((Number) value).intValue() : DataTypeUtils.intValue(text);
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact();
            case FLOAT:
                return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
            case DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
            case BOOLEAN:
                return DataTypeUtils.booleanValue(value);
            case BYTE_STRING:
                return ByteString.copyFrom(value instanceof byte[] ? (byte[]) value
                        : text.getBytes(StandardCharsets.UTF_8));
            case ENUM:
                EnumValueDescriptor enumValue = field.getEnumType().findValueByName(text);
                if (enumValue == null) {
                    throw new IllegalArgumentException(String.format("'%s' is no value of %s!",
                            text, field.getEnumType().getFullName()));
                }
                return enumValue;
            default:
                return DataTypeUtils.toString(value, null);
        }
    }

    @Override
    public Object getStructureObject() {
        return builder.build();
    }

    @Override
    public void reset() {
        builder = DynamicMessage.newBuilder(descriptor);
    }
}
