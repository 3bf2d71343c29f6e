/*
 * Turns incoming row sets into YAML bytes on the bytesOut port. innerOperate reads one row set, or
 * all pending ones in read-all mode. It fixes the output column metadata and the data setter on
 * first use. It then converts rows to plain objects, going through the column mapper when mappings
 * are configured. Finally it writes them either as one YAML sequence or as one document per row.
 * Both toBytes overloads use the same SnakeYAML block and plain-scalar settings; Java picks the
 * List overload for the whole batch and the Object overload per row.
 */
package org.gardavan.oyez.op.writer.stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.setter.StructureDataSetter;
import org.gardavan.sengee.datax.setter.yaml.YamlSetter;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@OpDefiner(name = "YamlWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "bytesOut", flowDataType = "/dataBytes", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class YamlWriter extends AbstractSemiStructedWriter {

    protected Gson gson;

    public YamlWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    protected StructureDataSetter createDataSetter() {
        return new YamlSetter();
    }

    @Override
    protected String getEntityType() {
        return SengeeOperatorConstants.ET_YAML;
    }

    @Override
    protected void buildFeatureStates() {

    }

    protected void innerOperate() {
        PlRowSet rowSet = null;
        if (isReadAllMode()) {
            rowSet = readAll(inputPort);
        } else {
            rowSet = inputPort.read();
        }
        // Only the first row set's metadata is captured, and later row sets are written under
        // those first columns.
        if (writeOutColumnSetMetadata == null) {
            writeOutColumnSetMetadata = rowSet.getColumnSetMetadata();
        }
        if (dataSetter == null) {
            dataSetter = createDataSetter();
        }
        List objects = null;
        // With mapping entries, the mapper is bound to the incoming column names once, on the
        // first row set that reaches here, and rows are converted through its entries. Without
        // entries, rows are converted as they are.
        if (outputColumnsMapper.getColumnMappingEntries().size() > 0) {
            if (!outputColumnsMapper.isBinded()) {
                outputColumnsMapper.bind(ColumnSetMetadataUtils
                        .getColumnNames(rowSet.getColumnSetMetadata()));
            }
            objects = mapping2Objects(rowSet);
        } else {
            objects = toObjects(rowSet);
        }
        // Example: a row set of 3 rows with writeAsFile set gives one YAML sequence written with
        // count 3. Without it, the same rows give three separate documents, each written with
        // count 1.
        if (this.writeAsFile) {
            byte[] data = toBytes(objects);
            writeOut(data, rowSet.getRowsCount());
        } else {
            for (Object obj : objects) {
                // obj has static type Object, so this call resolves to toBytes(Object) and dumps
                // the single row as its own document.
                byte[] data = toBytes(obj);
                writeOut(data, 1);
            }
        }
    }

    // Block flow with plain scalars emits one item per line with unquoted values where possible.
    // The text is encoded as UTF-8.
    protected byte[] toBytes(List list) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        Yaml yaml = new Yaml(options);
        String text = yaml.dump(list);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // Same dump options as the List overload, applied to one row object; a new Yaml instance is
    // built on every call.
    protected byte[] toBytes(Object object) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        Yaml yaml = new Yaml(options);
        String text = yaml.dump(object);
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
