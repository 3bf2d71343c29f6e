/*
 * Opens a database connection from the settings of a configured setting service and publishes it
 * downstream as a one-row row set whose columns hold the connection type, the database type, the
 * catalog name and the open Connection itself. presetAttributes must run before innerOperate,
 * because buildConnection reads the service id and the settings service that it stores.
 * operatorDestroy closes the connection afterwards.
 */
package org.gardavan.oyez.op.res.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseInputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

/**
 * Subclasses supply connType, which selects the result metadata and fills the first column; this
 * class reads it but never assigns it.
 */
public abstract class AbstractRdbConn extends BaseInputOperator {
	protected SettingServiceParameter settingServiceParameter;

	protected SettingsService settingsService;

	/**
	 * Set by innerOperate and handed downstream inside the row set, but still closed here in
	 * operatorDestroy.
	 */
	protected Connection connection;

	protected String dbType;
	
	protected String connType;

	public AbstractRdbConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		GroupParameter dataSourceParameter = parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		settingServiceParameter = new SettingServiceParameter(
				dataSourceParameter);
		settingsService = getEngineContext().lookupService(
				SettingsService.class);
	}

	@Override
	protected void buildFeatureStates() {

	}

	@Override
	protected void operatorInitialize() {
	}

	@Override
	protected void operatorDestroy() {
		// A destroy before any innerOperate, or a repeated destroy, finds null and does nothing.
		if (connection == null) {
			return;
		}

		try {
			connection.close();
		} catch (SQLException exp) {
			;
		}
		// Cleared even when close fails, so a later destroy does not try again.
		connection = null;
	}

	@Override
	protected void innerOperate() {
		ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary
				.createResMetadata(connType);
		PlRowSet plRowSet = createRowSet(columnSetMetadata);
		Object[] data = new Object[4];
		data[0] = connType;
		// Building the connection first also fills dbType, which the next block copies into the
		// row.
		connection = buildConnection();

		try {
			data[1] = dbType;
			data[2] = getDBName();
			data[3] = connection;
		} catch (SQLException e) {
			throw new OperationRuntimeException("Get catalog failed!");
		}

		plRowSet.addRow(data);
		outputPort.write(plRowSet);
	}

	/**
	 * Subclasses may override this; the default is the connection's current catalog, which writers
	 * read back from index 2 of the row.
	 */
	protected String getDBName() throws SQLException {
		return connection.getCatalog();
	}

	protected GroupParameter getConnectionParameters() {
		GroupParameter groupParameter = settingsService
				.getSettings(settingServiceParameter.getServiceId());
		OpParameterHelper.stripOffTabParameter(groupParameter);
		return groupParameter;
	}

	/**
	 * Reads the connectionSettings group, resolving credentials through the auth settings service,
	 * records dbType as a side effect, and creates the connection with this class's loader. A
	 * failure is rethrown with the operator alias and "dbType:dbName", e.g. "mysql:sales".
	 */
	protected Connection buildConnection() {
		GroupParameter groupParameter = getConnectionParameters();
		GroupParameter connParameter = groupParameter
				.getParameter("connectionSettings");
		BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
				.readConnectionSettings(connParameter, getEngineContext()
						.lookupService(AuthSettingsService.class));
		dbType = connectionSettings.getDbType();
		try {
			return BracketDBConnectionFactory.createConnection(
					connectionSettings, this.getClass().getClassLoader());
		} catch (DataConnectionException e) {
			throw new OperationRuntimeException(
					OperatorsI18nMessageResource.format("01001003.msg", alias,
							String.format("%s:%s", connectionSettings
									.getDbType(), connectionSettings
									.getDbName())), e);
		}
	}
}
