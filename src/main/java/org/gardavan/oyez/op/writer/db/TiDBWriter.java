/*
 * Declares an output operator that takes an optional connection on connIn and data on dataIn. It
 * supplies the inherited writer with a parameterized insert statement. Column names come from
 * outputColumnsMapper in entry order, and each one is paired with one placeholder.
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

@OpDefiner(name = "TiDBWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1
        , inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/tidb", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true)
}, outputPorts = {}, parameters = "", compoxes = {}
)
public class TiDBWriter extends AbstractRdbWriter {

    private static Logger logger = LoggerFactory.getLogger(TiDBWriter.class);

    public TiDBWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * 构建insert sql
     */
    @Override
    protected String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder();

        sql.append("insert into ");
        sql.append(tableName);
        sql.append(" (");
        values.append("values (");

        // Skips the comma before the first entry, and appends to both builders per entry so name
        // and placeholder counts stay equal.
        boolean first = true;
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            if (!first) {
                sql.append(",");
                values.append(",");
            }
            // Column names are wrapped in backticks as quoted identifiers, but the table name is
            // appended unquoted.
            sql.append("`");
            sql.append(mappingEntry.getName());
            sql.append("`");

            values.append("?");

            first = false;
        }
        sql.append(")");
        values.append(")");
        sql.append(" ");
        // For table t with columns a and b this gives insert into t (`a`,`b`) values (?,?), and
        // with no entries it gives insert into t () values ().
        sql.append(values);

        return sql.toString();
    }
}
