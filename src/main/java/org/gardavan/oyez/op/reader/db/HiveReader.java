/*
 * Runs a SQL query on a JDBC connection and streams the result rows out of the dataOut port in row
 * sets sized by the engine context. Column metadata from the result set drives both row-set
 * creation and row reading. The connection, ports and context variables come from the base class.
 * After a successful read, the queried table is reported as an input I/O action, and the result
 * set, the statement and, in one case, the connection are then closed.
 */
package org.gardavan.oyez.op.reader.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "HiveReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/hive", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>", compoxes = {})
public class HiveReader extends AbstractRdbReader {
    public HiveReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void innerOperate(String sql) {
        ResultSet resultSet = null;
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            resultSet = ps.executeQuery();
            // Column metadata is built from the output port's data type and the query's JDBC
            // metadata, then reused for every row set and row.
            ColumnSetMetadata columnSetMetadata = DBUtils
                    .createColumnSetMetadata(outputPort.getFlowDataType(),
                            resultSet.getMetaData());
            PlRowSet rowset = createRowSet(columnSetMetadata);
            // i counts rows in the current set: with a batch size of 1000 and 2500 rows, the port
            // gets writes of 1000, 1000 and 500. A batch size of zero or below is never reached,
            // so all rows go out in one set.
            int i = 0;
            while (resultSet.next()) {
                Object[] row = DBUtils.readRow(columnSetMetadata,
                        resultSet);
                rowset.addRow(row);
                i++;
                if (i == getEngineContext().getRowBatchSize()) {
                    outputPort.write(rowset);
                    rowset = createRowSet(columnSetMetadata);
                    i = 0;
                }
            }
            // When the query returns nothing, or the row count is a multiple of the batch size,
            // nothing is written here, so no empty set is sent.
            if (rowset.getRowsCount() > 0) {
                outputPort.write(rowset);
            }
            reportIOAction(sql);
        } catch (SQLException e) {
            // The SQL error is kept as the cause, under a localized message formatted from the
            // alias and node id.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias,
                            new Object[] { getId() }),
                    e);
        } finally {
            // Each close has its own try, so a failed close neither skips the next one nor
            // replaces an exception already thrown.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
            }
            try {
                // The connection is closed only when it is the reader's own and no ctx rows query
                // it again. Otherwise it is left open.
                if (inputPort.getFromConnections().size() == 0 && contextVariableMap.size() == 0) {
                    connection.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    @Override
    protected void reportIOAction(String sql) throws SQLException {
        // The table is the first word after the last case-insensitive "from": "select a from db1.t
        // where x=1" leaves " db1.t where x=1", giving "db1.t".
        String[] array = sql.split("(?i)from");
        String table = array[array.length - 1].trim().split(" ")[0];
        super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType,
                String.format("%s/%s", dbName, table), null, -1, -1L);
    }
}
