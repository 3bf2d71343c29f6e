/*
 * Declares an output operator that inserts rows from dataIn into a table over the connection from
 * connIn. Setup runs once: it takes the connection, turns auto-commit off and prepares one
 * parameterized insert whose columns follow the output column mapping.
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

@OpDefiner(name = "PostgreSQLWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/postgreSql", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class PostgreSQLWriter extends AbstractRdbWriter {

    private static Logger logger = LoggerFactory
            .getLogger(PostgreSQLWriter.class);

    public PostgreSQLWriter(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // A non-null connection means setup already ran, so repeat calls keep the existing prepared
    // statement.
    protected void initializeConnection() {
        if (connection != null) {
            return;
        }
        connection = getConnection();
        String sql = buildInsertSql();
        try {
            // With auto-commit off, the inserts stay in one transaction until an explicit commit.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new OperationRuntimeException(
                    String.format("Build prepared statement for sql '%s' failed!", sql), e);
        }
    }

    // Builds the column list and the placeholder list together so their counts match, in mapping
    // order. Example: schema s, table t and columns a, b give insert into s.t ("a","b") values
    // (?,?).
    protected String buildInsertSql() {
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        keyBuilder.append("insert into ");
        if (StringUtils.isNotEmpty(schemaName)) {
            keyBuilder.append(schemaName);
            keyBuilder.append(".");
        }
        keyBuilder.append(tableName);
        keyBuilder.append(" (");
        valueBuilder.append("values (");
        boolean first = true;
        // With no mapping entries, both lists stay empty: insert into t () values ().
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper
                .getColumnMappingEntries()) {
            if (!first) {
                keyBuilder.append(",");
                valueBuilder.append(",");
            }
            // Double quotes make PostgreSQL match column names case-sensitively instead of folding
            // them to lower case. Schema and table names are left unquoted.
            keyBuilder.append("\"");
            keyBuilder.append(mappingEntry.getName());
            keyBuilder.append("\"");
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
