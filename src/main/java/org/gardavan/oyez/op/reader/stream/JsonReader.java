/*
 * Reads one JSON document from an input stream and hands it to the inherited reader as an entity
 * map. The subclass supplies three JSON-specific hooks: a JsonFlatter built from
 * structureCollectionMetadata, a loader that parses the whole stream with Gson into a single tree,
 * and an entity type that is always the JSON constant.
 */
package org.gardavan.oyez.op.reader.stream;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.datax.flatter.json.JsonFlatter;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;

@OpDefiner(name = "JsonReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
	@Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class JsonReader extends AbstractSemiStructedReader
{
    public JsonReader(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected StructureDataFlatter createDataFlatter()
    {
	try {
	    return new JsonFlatter(structureCollectionMetadata);
	} catch (MoqlException e) {
	    // A MoqlException from building the flatter becomes an OperationRuntimeException. Its
	    // localized message names this operator's alias and the operand taken from the exception
	    // text.
	    String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
	    throw new OperationRuntimeException(
		    OperatorsI18nMessageResource.format("01001100.msg", alias,
			    new Object[] { operand }));
	}
    }

    @Override
    protected EntityMap loadData(InputStreamEntry inputStreamEntry)
    {
	EntityMapImpl entityMap = new EntityMapImpl();
	// The whole stream is parsed into memory as one JsonElement and stored under the entity name
	// "o". The InputStreamReader is given no charset, so bytes are decoded with the platform
	// default.
	entityMap.putEntity("o", JsonParser
		.parseReader(new com.google.gson.stream.JsonReader(
			new InputStreamReader(inputStreamEntry.getInputStream()))));
	return entityMap;
    }

    @Override
    protected String getEntityType(String streamName) {
	// The stream name is ignored, so every stream is tagged as JSON.
	return SengeeOperatorConstants.ET_JSON;
    }
}
