/*
 * Declares the MySQL output operator, which takes a connection and data and inherits its writing
 * from AbstractRdbWriter; it supplies only the building of the parameterised insert statement.
 */
package org.gardavan.oyez.op.writer.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;

@OpDefiner(name = "MySQLWriter", type = "Output", version = "1.0", portrait = "",
        computionFramework = "oyez", replica = -1,
        inputPorts = {
                @Port(name = "connIn", flowDataType = "/res/rdbconn/mysql",
                        option = true),
                @Port(name = "dataIn", flowDataType = "/", option = true) },
        outputPorts = {
        },
        parameters = "", compoxes = {
})
public class MySQLWriter extends AbstractRdbWriter {

    public MySQLWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Builds the column list and the placeholder list side by side, one entry per mapping entry in
    // order, then joins them; for table t with columns id and name it returns insert into t
    // (`id`,`name`) values (?,?).
    protected String buildInsertSql() {
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        keyBuilder.append("insert into ");
        keyBuilder.append(tableName);
        keyBuilder.append(" (");
        valueBuilder.append("values (");

        boolean first = true;
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            // Commas go before every entry but the first, so neither list ends with a separator;
            // with no mapping entries the result is insert into t () values ().
            if (!first) {
                keyBuilder.append(",");
                valueBuilder.append(",");
            }
            keyBuilder.append("`");
            keyBuilder.append(mappingEntry.getName());
            keyBuilder.append("`");
            valueBuilder.append("?");

            first = false;
        }

        keyBuilder.append(")");
        valueBuilder.append(")");
        keyBuilder.append(" ");
        keyBuilder.append(valueBuilder);

        return keyBuilder.toString();
    }
}
