/*
 * Reads a YAML document from the single input stream and hands it to the semi-structured reader
 * base as an entity map. The three overrides plug YAML handling into AbstractSemiStructedReader.
 * createDataFlatter supplies a YamlFlatter built from structureCollectionMetadata. loadData parses
 * each stream into an ordered map. getEntityType tags every stream as YAML.
 */
package org.gardavan.oyez.op.reader.stream;

import java.util.LinkedHashMap;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.datax.flatter.yaml.YamlFlatter;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@OpDefiner(name = "YamlReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
    @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class YamlReader extends AbstractSemiStructedReader {

    public YamlReader(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected StructureDataFlatter createDataFlatter() {
        try {
            return new YamlFlatter(structureCollectionMetadata);
        } catch (MoqlException e) {
            // Pulls the offending operand out of the Moql error text so that the localized message
            // can name it alongside this operator's alias.
            String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format(
                            "01001100.msg",
                            alias, operand));
        }
    }

    @Override
    protected EntityMap loadData(InputStreamEntry inputStreamEntry) {
        // SafeConstructor limits construction to standard YAML types (maps, lists, scalars), so a
        // tag that names a Java class is rejected rather than instantiated.
        Yaml yaml = new Yaml(new SafeConstructor());
        // The cast needs a top-level mapping. SnakeYAML builds mappings as LinkedHashMap, which
        // keeps key order. A root sequence or scalar fails here with ClassCastException.
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) yaml
                .load(inputStreamEntry.getInputStream());
        EntityMapImpl entityMap = new EntityMapImpl(map);
        // Besides backing the entity map, the same parsed map is also registered under the entity
        // name "o".
        entityMap.putEntity("o", map);
        return entityMap;
    }

    @Override
    protected String getEntityType(String streamName) {
        // streamName is not consulted; every stream gets the YAML entity type.
        return SengeeOperatorConstants.ET_YAML;
    }
}
