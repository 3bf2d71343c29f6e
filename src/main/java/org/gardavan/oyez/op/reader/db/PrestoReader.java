/*
 * Defines a flow input operator that opens a JDBC connection to Presto for the reading logic
 * inherited from AbstractRdbReader. buildConnection reads the nested connectionSettings group
 * together with the engine's AuthSettingsService. It then makes sure the configured driver class
 * is loaded, fills host and port into the URL template and connects through DriverManager. Driver
 * or SQL failures become an OperationRuntimeException.
 */
package org.gardavan.oyez.op.reader.db;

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
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

/**
 * The optional connIn port has the same flow data type that PrestoConn publishes on connOut, so a
 * connection node can feed this reader.
 */
@OpDefiner(
        name = "PrestoReader",
        type = "Input",
        version = "portraits.0",
        portrait = "",
        computionFramework = "oyez",
        replica = -1,
        inputPorts = {@Port(name = "connIn", flowDataType = "/res/rdbconn/presto", option = true), @Port(name = "ctxIn", flowDataType = "/", option = true)},
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = false)
        },
        parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>",
        compoxes = {}
)
public class PrestoReader extends AbstractRdbReader {

    public PrestoReader(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected Connection buildConnection() {
        GroupParameter groupParameter = (GroupParameter) getConnectionParameters();
        AuthSettingsService authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
        BracketDBConnectionSettings connectionSettings=DBConfigurationUtils.readConnectionSettings((GroupParameter) groupParameter.getParameter("connectionSettings"),authSettingsService);
        try {
            // The driver is loaded through PrestoSource's class loader, so the class is looked up
            // where that class came from.
            registerDriver(connectionSettings.getDriver(), PrestoSource.class.getClassLoader());
            String url = String.format(connectionSettings.getUrl(), connectionSettings.getAddress(), connectionSettings.getPort());
            return DriverManager.getConnection(url, connectionSettings.getAccountName(), connectionSettings.getPassword());
        } catch (SQLException | ClassNotFoundException e) {
            // The message names the operator alias and the target as dbType:dbName, and the
            // original exception is kept as the cause.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001003.msg", alias,
                            String.format("%s:%s", connectionSettings.getDbType(), connectionSettings.getDbName())), e);
        }
    }

    // Returns at once if a driver of this exact class name is already registered. Otherwise it
    // loads and initializes the class, which for a JDBC driver runs the static block that
    // registers it with DriverManager. A null loader falls back to the caller's own loader.
    protected static void registerDriver(String driver, ClassLoader classLoader) throws ClassNotFoundException {

        if (isRegistered(driver))
            return;
        if (classLoader == null)
            Class.forName(driver);
        else {
            Class.forName(driver, true, classLoader);
        }
    }

    // Matches on the fully qualified class name. DriverManager lists only drivers visible to the
    // caller's class loader.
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
