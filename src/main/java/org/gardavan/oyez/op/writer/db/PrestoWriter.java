/*
 * Defines a flow output operator that writes into a Presto table over JDBC. initializeConnection
 * does its work once: it obtains a connection, turns off auto-commit and prepares one
 * parameterized INSERT built from the output column mapping. buildConnection and the driver
 * helpers open the connection the same way PrestoReader does, wrapping driver and SQL failures in
 * OperationRuntimeException.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.presto.PrestoSource;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both inputs are optional. connIn takes the connection type that PrestoConn publishes, and dataIn
 * carries the data.
 */
@OpDefiner(
        name = "PrestoWriter",
        type = "Output",
        version = "portraits.0",
        portrait = "",
        computionFramework = "oyez",
        replica = -1,
        inputPorts = {@Port(name = "connIn", flowDataType = "/res/rdbconn/presto", option = true), @Port(name = "dataIn", flowDataType = "/", option = true)},
        outputPorts = {},
        parameters = "",
        compoxes = {}
)
public class PrestoWriter extends AbstractRdbWriter {
    private static Logger logger = LoggerFactory.getLogger(PrestoWriter.class);

    public PrestoWriter(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void initializeConnection() {
        // Once a connection exists, repeated calls do nothing, so the statement is prepared only
        // once.
        if (connection != null) {
            return;
        }
        connection = getConnection();
        String sql = buildInsertSql();
        try {
            // With auto-commit off, the inserts take effect only after the connection is
            // committed.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            // The generated SQL text goes into the message to show which statement was rejected.
            throw new OperationRuntimeException(String.format("Build prepared statement for sql '%s' failed!", sql), e);
        }
    }

    // Builds catalog.schema.table with unquoted parts and a double-quoted column list, with one ?
    // per mapped column in mapping order. For example, catalog hive, schema s, table t and columns
    // a and b give: insert into hive.s.t ("a","b") values (?,?). Values must be bound in that same
    // order. With no mapped columns, the output is () values ().
    protected String buildInsertSql() {
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        key.append("insert into ");
        key.append(catalogName);
        key.append(".");
        key.append(schemaName);
        key.append(".");
        key.append(tableName);
        key.append(" (");
        value.append("values (");
        boolean first = true;
        // The first flag puts a comma before every entry except the first, in both the column list
        // and the values list.
        for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            if (!first) {
                key.append(",");
                value.append(",");
            }
            key.append("\"");
            key.append(mappingEntry.getName());
            key.append("\"");
            value.append("?");
            first = false;
        }
        key.append(")");
        value.append(")");
        key.append(" ");
        key.append(value);
        return key.toString();
    }

    @Override
    protected Connection buildConnection() {
        GroupParameter groupParameter = (GroupParameter) getConnectionParameters();
        AuthSettingsService authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings((GroupParameter) groupParameter.getParameter("connectionSettings"), authSettingsService);
        try {
            // The driver is loaded through PrestoSource's class loader, and the URL template is
            // formatted with the address and then the port.
            registerDriver(connectionSettings.getDriver(), PrestoSource.class.getClassLoader());
            String url = String.format(connectionSettings.getUrl(), connectionSettings.getAddress(), connectionSettings.getPort());
            return DriverManager.getConnection(url, connectionSettings.getAccountName(), connectionSettings.getPassword());
        } catch (SQLException | ClassNotFoundException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001003.msg", alias,
                            String.format("%s:%s", connectionSettings.getDbType(), connectionSettings.getDbName())), e);
        }
    }

    // Skips loading if a driver with this class name is already registered. Otherwise it
    // initializes the class so the driver can register itself. A null loader uses the caller's
    // loader.
    protected static void registerDriver(String driver, ClassLoader classLoader) throws ClassNotFoundException {

        if (isRegistered(driver))
            return;
        if (classLoader == null)
            Class.forName(driver);
        else {
            Class.forName(driver, true, classLoader);
        }
    }

    // Compares fully qualified class names against the drivers that DriverManager can see from
    // this class.
    protected static boolean isRegistered(String driverName) {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(driverName))
                return true;
        }
        return false;
    }
}
