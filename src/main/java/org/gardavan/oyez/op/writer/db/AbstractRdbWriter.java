/*
 * Writes incoming rows into one database table through a single prepared insert statement,
 * committing once per input row set. The connection either comes from a connected resource port,
 * as the one row emitted by a connection operator such as AbstractRdbConn, or is built from
 * setting-service parameters. presetAttributes must run first to load the table name and the
 * column mapper. innerOperate then opens the connection and prepares the statement on its first
 * row set, and operatorDestroy releases them. insertedCount accumulates across row sets and is
 * reported in finishOperate.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.db.RdbDataTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRdbWriter extends BaseOutputOperator {
	private static Logger logger = LoggerFactory
			.getLogger(AbstractRdbWriter.class);

	protected SettingServiceParameter settingServiceParameter;

	protected SettingsService settingsService;

	protected String dbType;

	protected String dbName;

	protected String catalogName;

	protected String schemaName;

	protected String tableName;

	/**
	 * Built from the colMappings parameter; its entries fix both the column list of the insert SQL
	 * and the order of statement parameters.
	 */
	protected OutputColumnsMapper<Integer> outputColumnsMapper;

	protected Connection connection;

	protected PreparedStatement preparedStatement;

	/**
	 * Counts executed rows across all row sets, including rows not yet committed; it is restored
	 * to the last committed total when a commit fails.
	 */
	protected int insertedCount = 0;

	public AbstractRdbWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	/**
	 * With a connected resource port, the first rows wait until the connection has arrived.
	 */
	@Override
	protected boolean isReady() {
		if (connection == null && resPort != null && resPort.getFromConnections().size() > 0) {
			return resPort.isReady() && inputPort.isReady();
		}
		return inputPort.isReady();
	}

	protected void innerOperate(String fromOpId, PlRowSet plRowSet,
			int rowIndex, Object[] row) {
		
	}

	@Override
	protected void finishOperate(RunningState state, String errorMessage) {
		// The target is reported as "dbName/tableName", e.g. "sales/orders"; if no connection was
		// ever obtained, dbType and dbName are still null and the format prints "null".
		reportIOAction(null, IOType.OUTPUT, MediaType.TABLE, dbType,
				String.format("%s/%s", dbName, tableName), null,
				insertedCount, (long) -1);
		super.finishOperate(state, errorMessage);
	}

	@Override
	protected void innerOperate() {
		// Only the first call opens the connection and prepares the statement; later calls return
		// at once.
		initializeConnection();
		PlRowSet rowSet = inputPort.read();
		// Binding happens once, against the column names of the first row set read; later row sets
		// reuse that binding.
		if (!outputColumnsMapper.isBinded()) {
			outputColumnsMapper.bind(ColumnSetMetadataUtils.getColumnNames(rowSet.getColumnSetMetadata()));
		}

		// Snapshot taken before this row set so a failed commit can undo its increments: with 100
		// committed and 20 more inserted, a failed commit sets the count back to 100.
		int committedCount = insertedCount;
		for (Object[] row : rowSet.getRows()) {
			try {
				insertData(row);
				insertedCount += 1;
			} catch (Throwable t) {
				// When the error is not tolerated, this row set's uncommitted inserts are rolled
				// back before the run is interrupted; a tolerated row is skipped.
				if (!reportErrorAndRun(row, t)) {
					try {
						// A rollback failure is ignored because the run is interrupted next
						// regardless.
						connection.rollback();
					} catch (SQLException exp) {
						;
					}
					throw new OperationInterruptionException(t);
				}
				// A tolerated failing row is skipped and not counted.
				continue;
			}
		}

		// Auto-commit is off, so all rows of this row set become visible together. A failed commit
		// is logged, rolled back and reported; the run stops unless the error is tolerated.
		try {
			connection.commit();
		} catch (SQLException exp) {
			logger.warn("Commit failed!");
			try {
				connection.rollback();
			} catch (SQLException e) {
				;
			}
			insertedCount = committedCount;
			// With no single row to blame, a description such as "commit of 20 rows" is reported
			// in place of the row.
			if (!reportErrorAndRun(String.format("commit of %d rows", rowSet.getRowsCount()), exp)) {
				throw new OperationInterruptionException(exp);
			}
		}
	}

	/**
	 * Binds each mapped value in mapping order from JDBC index 1 and then executes. Both this
	 * method and buildInsertSql walk the same mapping entries, so placeholder n receives the value
	 * for the nth column. The change stays pending until innerOperate commits.
	 */
	protected void insertData(Object[] data) throws SQLException {
		int index = 1;
		try {
			for (OutputColumnMappingEntry<Integer> mappingEntry : outputColumnsMapper
					.getColumnMappingEntries()) {
				Object value = mappingEntry.calc(data);
				DBUtils.fillPreparedStatment(preparedStatement, index++,
						mappingEntry.getDataType(), value);
			}
			preparedStatement.execute();
		} catch (SQLException e) {
			// The statement text is logged at error level and the exception is rethrown, so
			// innerOperate decides whether to skip the row or interrupt.
			getEngineContext().log(
					alias,
					Level.ERROR,
					String.format("insert failed! ps is %s",
							preparedStatement.toString()), null);
			throw e;
		}
	
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		GroupParameter dataSourceParameter = parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		settingServiceParameter = new SettingServiceParameter(
				dataSourceParameter);
		settingsService = getEngineContext().lookupService(
				SettingsService.class);

		catalogName = parameters.getParameterValue(
				"catalogName", null);
		schemaName = parameters.getParameterValue(
				"schemaName", null);
		tableName = parameters.getParameterValue("tableName");

		GroupParameter columnMappings = parameters
				.getParameter("colMappings");

		try {
			outputColumnsMapper = new OutputColumnsMapper<Integer>(
					columnMappings, new RdbDataTypeConvertor());
		} catch (MoqlException e) {
			// When the mapper rejects a mapping expression, the error names the operand extracted
			// from the mapper's message.
			String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
			throw new OperationRuntimeException(
					OperatorsI18nMessageResource.format("01001100.msg", alias,
							operand));
		}
	}

	@Override
	protected void buildFeatureStates() {

	}

	@Override
	protected void operatorInitialize() {
	}

	protected void initializeConnection() {
		if (connection != null) {
			return;
		}
		connection = getConnection();
		String sql = buildInsertSql();
		try {
			// Auto-commit is turned off before preparing, so every execute joins the per-row-set
			// transaction that innerOperate commits.
			connection.setAutoCommit(false);
			preparedStatement = connection.prepareStatement(sql);
		} catch (SQLException e) {
			throw new OperationRuntimeException(String.format(
					"Build prepared statement for sql '%s' failed!", sql), e);
		}

	}

	/**
	 * With table "orders" and mapping entries a and b this yields "insert into orders (a,b) values
	 * (?,?)"; an empty mapping yields "insert into orders () values ()".
	 */
	protected String buildInsertSql() {
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder valueBuilder = new StringBuilder();
		keyBuilder.append("insert into ");
		keyBuilder.append(tableName);
		keyBuilder.append(" (");
		valueBuilder.append("values (");

		boolean first = true;
		for (OutputColumnMappingEntry mappingEntry : outputColumnsMapper
				.getColumnMappingEntries()) {
			if (!first) {
				keyBuilder.append(",");
				valueBuilder.append(",");
			}
			keyBuilder.append(mappingEntry.getName());
			valueBuilder.append("?");
			first = false;
		}
		keyBuilder.append(")");
		valueBuilder.append(")");
		keyBuilder.append(" ");
		keyBuilder.append(valueBuilder);

		return keyBuilder.toString();
	}

	protected Connection getConnection() {
		// With no upstream connection wired to the resource port, the writer builds its own
		// connection and owns it.
		if (resPort.getFromConnections().size() == 0) {
			return buildConnection();
		} else {
			// Takes the first row of one row set, following AbstractRdbConn's layout: index 1 is
			// the database type, index 2 the catalog name (stored as dbName) and index 3 the
			// Connection; index 0 is ignored.
			PlRowSet rowSet = resPort.read();
			Object[] row = rowSet.getRow(0);
			dbType = (String) row[1];
			dbName = (String) row[2];
			return (Connection) row[3];
		}
	}

	/**
	 * Same steps as the connection operator's version, but it also records dbName from the
	 * settings for the IO report.
	 */
	protected Connection buildConnection() {
		GroupParameter groupParameter = getConnectionParameters();
		GroupParameter connParameter = groupParameter
				.getParameter("connectionSettings");
		BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
				.readConnectionSettings(connParameter, getEngineContext()
						.lookupService(AuthSettingsService.class));
		dbType = connectionSettings.getDbType();
		dbName = connectionSettings.getDbName();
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

	protected GroupParameter getConnectionParameters() {
		GroupParameter groupParameter = settingsService
				.getSettings(settingServiceParameter.getServiceId());
		OpParameterHelper.stripOffTabParameter(groupParameter);
		return groupParameter;
	}

	@Override
	protected void operatorDestroy() {
		if (connection == null) {
			return;
		}

		try {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		} catch (SQLException exp) {
			;
		}
		preparedStatement = null;

		try {
			// A connection received through the resource port is left open here; the operator that
			// produced it, such as AbstractRdbConn, closes it in its own operatorDestroy.
			if (resPort == null || resPort.getFromConnections().size() == 0) {
				connection.close();
			}
		} catch (SQLException exp) {
			;
		}

		// Cleared so a repeated destroy returns immediately.
		connection = null;
	}
}
