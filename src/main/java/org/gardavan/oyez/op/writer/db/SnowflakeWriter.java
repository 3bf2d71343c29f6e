/*
 * Writes incoming rows to a table through a JDBC prepared insert statement. initializeConnection
 * opens the connection once, turns off auto-commit and prepares the statement that buildInsertSql
 * generates. Table and column details come from inherited fields of AbstractRdbWriter.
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

@OpDefiner(name = "SnowflakeWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/snowFlake", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class SnowflakeWriter extends AbstractRdbWriter {
    private static Logger logger = LoggerFactory
            .getLogger(SnowflakeWriter.class);

    public SnowflakeWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void initializeConnection() {
        if (connection != null) {
            return;
        }
        // Must run before buildInsertSql, because that method reads the catalog from this
        // connection.
        connection = getConnection();
        String sql = buildInsertSql();
        try {
            // With auto-commit off, each insert stays uncommitted until a commit is issued on this
            // connection.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new OperationRuntimeException(String.format(
                    "Build prepared statement for sql '%s' failed!", sql), e);
        }
    }

    // Builds a three-part name from the connection catalog, schemaName and tableName, then lists
    // quoted column names and one placeholder per mapping entry. For example, catalog DB, schema
    // PUBLIC, table T and columns id and name give: insert into DB.PUBLIC.T ("id","name") values
    // (?,?).
    protected String buildInsertSql() {
        try {
            String db = connection.getCatalog();
            // An empty or null schema throws at this point; tableName gets no such check.
            if (StringUtils.isEmpty(schemaName)) {
                throw new OperationRuntimeException(
                        String.format("schema cann't be empty!"));
            }
            StringBuilder sqlBuilder = new StringBuilder();
            StringBuilder valuesBuilder = new StringBuilder();
            sqlBuilder.append("insert into ");
            sqlBuilder.append(db);
            sqlBuilder.append(".");
            sqlBuilder.append(schemaName);
            sqlBuilder.append(".");
            sqlBuilder.append(tableName);
            sqlBuilder.append(" (");
            valuesBuilder.append("values (");

            boolean first = true;
            // Columns appear in mapping order, so the caller must bind the placeholders in that
            // same order; an empty mapping produces "()" and "values ()".
            for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper
                    .getColumnMappingEntries()) {
                if (!first) {
                    sqlBuilder.append(",");
                    valuesBuilder.append(",");
                }
                // Only column names are double-quoted, keeping their exact case; the catalog,
                // schema and table names are not quoted.
                sqlBuilder.append("\"");
                sqlBuilder.append(mappingEntry.getName());
                sqlBuilder.append("\"");
                valuesBuilder.append("?");
                first = false;
            }
            sqlBuilder.append(")");
            valuesBuilder.append(")");

            sqlBuilder.append(" ");
            sqlBuilder.append(valuesBuilder);

            return sqlBuilder.toString();
        } catch (SQLException e) {
            throw new OperationRuntimeException(e);
        }
    }
}
