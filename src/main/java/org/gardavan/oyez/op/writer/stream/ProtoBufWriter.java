/*
 * Stream writer operator that serializes entities to protobuf bytes, using a schema file and a
 * configured message class name. presetAttributes reads the class name and derives structureName
 * from it. createDataSetter then builds both the DynamicSchema kept in a field and a
 * ProtoBufSetter. The toBytes overloads either turn a list of entities into one rows message or
 * serialize a single message that is already built.
 */
package org.gardavan.oyez.op.writer.stream;

import com.github.os72.protobuf.dynamic.DynamicSchema;
import com.google.protobuf.DynamicMessage;

import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.protobuf.ProtoBufHelper;
import org.gardavan.sengee.datax.setter.StructureDataSetter;
import org.gardavan.sengee.datax.setter.protobuf.ProtoBufSetter;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;

@OpDefiner(name = "ProtoBufWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "bytesOut", flowDataType = "/dataBytes", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class ProtoBufWriter extends AbstractSemiStructedWriter {

    // Fully qualified or bare message name; its last dot-separated segment becomes structureName.
    protected String clazzName;
    // Set only in createDataSetter and read by toBytes(List), so that method depends on the setter
    // having been created first.
    protected DynamicSchema dynamicSchema;

    public ProtoBufWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        clazzName = parameters.getParameterValue("clazzName");
        // Example: "pkg.sub.Row" has its last dot at index 7, giving structureName "Row"; a name
        // with no dot, such as "Row", is used whole.
        int index = clazzName.lastIndexOf('.');
        if (index == -1) {
            structureName = clazzName;
        } else {
            structureName = clazzName.substring(index + 1);
        }
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected StructureDataSetter createDataSetter() {
        // The same schema bytes feed both the rows schema and the setter.
        byte[] schemaBytes = readSchemaFile();
        try {
            dynamicSchema = ProtoBufHelper.buildRowsDynamicSchema(schemaBytes, clazzName);
        } catch (Exception e) {
            // The two steps fail with distinct messages, each keeping its cause; a schema failure
            // stops before the setter is built.
            throw new OperationRuntimeException("Create dynamic schema failed!", e);
        }
        try {
            return new ProtoBufSetter(schemaBytes, clazzName);
        } catch (Exception e) {
            throw new OperationRuntimeException("Create protobuf setter failed!", e);
        }
    }

    @Override
    protected String getEntityType() {
        return SengeeOperatorConstants.ET_PROTOBUF;
    }

    @Override
    protected byte[] toBytes(List entities) {
        // All entities go into one rows message, serialized as a single byte array.
        DynamicMessage rowsDynamicMessage = ProtoBufHelper.buildRowsMessage(dynamicSchema, clazzName, entities);
        return rowsDynamicMessage.toByteArray();
    }

    @Override
    protected byte[] toBytes(Object correctedEntity) {
        // The entity must already be a DynamicMessage; any other type throws ClassCastException.
        DynamicMessage rowMessage = (DynamicMessage) correctedEntity;
        return rowMessage.toByteArray();
    }
}
