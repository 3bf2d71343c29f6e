/*
 * Writes data into a Trino table through one prepared INSERT statement. initializeConnection opens
 * the connection once, turns off auto-commit and prepares the SQL that buildInsertSql generates
 * from the mapped output columns.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.SQLException;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.exception.OperationRuntimeException;

@OpDefiner(name = "TrinoSQLWriter", type = "Output", version = "portraits.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/trino", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {}, parameters = "", compoxes = {})
public class TrinoWriter extends AbstractRdbWriter {

    public TrinoWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void initializeConnection() {
        // A non-null connection means setup has already run, so repeated calls keep the existing
        // statement and don't open a second connection.
        if (connection != null) {
            return;
        }
        connection = getConnection();
        String sql = buildInsertSql();
        try {
            // With auto-commit off, inserts stay uncommitted until the connection is committed.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new OperationRuntimeException(String.format("Build prepared statement for sql '%s' failed!", sql), e);
        }
    }

    @Override
    protected String buildInsertSql() {
        StringBuilder kbud = new StringBuilder();
        StringBuilder vbud = new StringBuilder();
        kbud.append("insert into ");
        // The catalog, schema and table names are appended without quotes, unlike the column
        // names.
        kbud.append(catalogName);
        kbud.append(".");
        kbud.append(schemaName);
        kbud.append(".");
        kbud.append(tableName);
        kbud.append(" (");
        vbud.append("values (");
        // The flag keeps a comma from appearing before the first column; with no mapped columns
        // both lists come out as ().
        boolean first = true;
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            if (!first) {
                kbud.append(",");
                vbud.append(",");
            }
            kbud.append("\"");
            kbud.append(mappingEntry.getName());
            kbud.append("\"");
            vbud.append("?");
            first = false;
        }
        kbud.append(")");
        vbud.append(")");
        kbud.append(" ");
        kbud.append(vbud);
        return kbud.toString();
    }
}
