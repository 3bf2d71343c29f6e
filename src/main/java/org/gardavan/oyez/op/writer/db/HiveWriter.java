/*
 * Builds the parameterized INSERT statement used to write incoming rows into a Hive table. The
 * table name and the column list come from inherited writer state. Both input ports are optional,
 * and there are no outputs.
 */
package org.gardavan.oyez.op.writer.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpDefiner(name = "HiveWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/hive", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class HiveWriter extends AbstractRdbWriter {
    private static Logger logger = LoggerFactory.getLogger(HiveWriter.class);

    public HiveWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent,
                engineContext);
    }

    @Override
    protected String buildInsertSql() {
        // Column names and placeholders go into two buffers, in mapping order, and are joined at
        // the end. With table t and columns a and b, the result is "insert into t (`a`,`b`) values
        // (?,?)". With no mapping entries, it is "insert into t () values ()".
        StringBuilder keysBuilder = new StringBuilder();
        StringBuilder valuesBuilder = new StringBuilder();
        keysBuilder.append("insert into ");
        keysBuilder.append(tableName);
        keysBuilder.append(" (");
        valuesBuilder.append("values (");
        boolean first = true;
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper
                .getColumnMappingEntries()) {
            // A comma goes before every entry except the first, so neither list ends with a comma.
            if (!first) {
                keysBuilder.append(",");
                valuesBuilder.append(",");
            }
            // Backquotes make each name an identifier, even one that matches a keyword.
            keysBuilder.append("`");
            keysBuilder.append(mappingEntry.getName());
            keysBuilder.append("`");
            valuesBuilder.append("?");
            first = false;
        }
        keysBuilder.append(")");
        valuesBuilder.append(")");
        keysBuilder.append(" ");
        keysBuilder.append(valuesBuilder);
        return keysBuilder.toString();
    }
}
