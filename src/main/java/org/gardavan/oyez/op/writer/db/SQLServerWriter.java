/*
 * Writes incoming rows into a SQL Server table through one prepared INSERT with auto-commit off.
 * initializeConnection checks the schema, opens the connection once, and prepares the statement
 * that buildInsertSql derives from the output column mapping. Both the connection and the
 * statement are kept in inherited fields.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpDefiner(name = "SQLServerWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/sqlServer", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class SQLServerWriter extends AbstractRdbWriter {

    private static Logger logger = LoggerFactory.getLogger(SQLServerWriter.class);

    public SQLServerWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void initializeConnection() {
        // The schema check runs before the early return, so an empty or null schema fails on every
        // call, even once a connection exists.
        if (StringUtils.isEmpty(schemaName)) {
            throw new OperationRuntimeException(String.format("schema cann't be empty!"));
        }
        // Repeat calls neither reopen the connection nor re-prepare the statement.
        if (null != connection) {
            return;
        }
        connection = getConnection();
        String sql = buildInsertSql();
        try {
            // Auto-commit is off before preparing, so rows inserted through this statement wait
            // for an explicit commit.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new OperationRuntimeException(
                    String.format("Build prepared statement for sql '%s' failed!", sql), e);
        }
    }

    @Override
    protected String buildInsertSql() {
        // Builds the column list and the placeholder list side by side. For schema dbo, table t
        // and mapped columns a and b, the result is: insert into dbo.t ("a","b") values (?,?).
        StringBuilder kbud = new StringBuilder();
        StringBuilder vbud = new StringBuilder();
        kbud.append("insert into ");
        kbud.append(schemaName);
        kbud.append(".");
        kbud.append(tableName);
        kbud.append(" (");
        vbud.append("values (");
        boolean first = true;
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            if (!first) {
                kbud.append(",");
                vbud.append(",");
            }
            // Column names are double-quoted as identifiers, while the schema and table are
            // appended unquoted.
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
