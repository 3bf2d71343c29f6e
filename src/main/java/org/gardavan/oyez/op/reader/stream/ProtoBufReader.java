/*
 * Stream reader operator that parses one protobuf input stream into an EntityMap, using a schema
 * file and the configured message class name. presetAttributes reads the parameters first.
 * loadData then picks the plain or the rows helper according to the protobufWriter flag. Failures
 * become OperationRuntimeException with localized messages tagged by alias.
 */
package org.gardavan.oyez.op.reader.stream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.datax.flatter.avro.AvroFlatter;
import org.gardavan.sengee.datax.flatter.protobuf.ProtoBufHelper;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;

@OpDefiner(name = "ProtoBufReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class ProtoBufReader extends AbstractSemiStructedReader {

    // Message class name passed to both ProtoBufHelper calls, read from the "clazzName" parameter.
    protected String clazzName;
    // When true, input is parsed with the rows variant of the helper; it starts false and is set
    // again from the parameters.
    protected boolean protobufWriter = false;

    public ProtoBufReader(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        clazzName = parameters.getParameterValue("clazzName");
        // A missing "protobufWriter" parameter yields false, which keeps the single-message parse
        // path.
        protobufWriter = parameters.getParameterValueAsBoolean("protobufWriter", false);
    }

    @Override
    protected StructureDataFlatter createDataFlatter() {
        try {
            // Records are flattened with an AvroFlatter built over the structure metadata
            // inherited from the base reader.
            return new AvroFlatter(structureCollectionMetadata);
        } catch (MoqlException e) {
            // Only the operand pulled from the MoQL message goes into the localized 01001100 text;
            // the original exception is not chained.
            String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001100.msg", alias, new Object[] { operand }));
        }
    }

    @Override
    protected EntityMap loadData(InputStreamEntry inputStreamEntry) {
        // Schema bytes are read again for each stream entry, before parsing begins.
        byte[] schema = readSchemaFile();
        try {
            if (!protobufWriter) {
                // Default path: build the map from the stream as a message of type clazzName, with
                // "o" as the first argument.
                return ProtoBufHelper.buildEntityMap("o", schema, clazzName, inputStreamEntry.getInputStream());
            } else {
                // Rows path, the counterpart of the buildRows helpers that ProtoBufWriter uses to
                // serialize.
                return ProtoBufHelper.buildRowsEntityMap("o", schema, clazzName, inputStreamEntry.getInputStream());
            }
        } catch (Exception e) {
            // Any parse failure, checked or unchecked, is wrapped with its cause kept.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000012.msg", alias, new Object[] {}), e);
        }
    }

    @Override
    protected String getEntityType(String streamName) {
        // Every stream name maps to the same protobuf entity type.
        return SengeeOperatorConstants.ET_PROTOBUF;
    }
}
