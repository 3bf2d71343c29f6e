/*
 * Runs one MongoDB query and emits its result as a single row set on the "dataOut" port.
 * presetAttributes resolves the connection settings through the setting service, opens a
 * MongoClient and wraps it in a MongoDBQuerier. innerOperate then runs the stored query text,
 * infers column metadata from the first record, writes the rows and reports which tables were
 * read. presetAttributes must run before innerOperate, because both the querier and the client are
 * created there. operatorDestroy later closes that same client.
 */
package org.gardavan.oyez.op.reader.db;

import com.mongodb.client.MongoClient;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.types.ObjectId;
import org.gardavan.base.types.ArrayType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.mongodb.MongoConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.MoqlHelper;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.RecordSetDefinition;
import org.gardavan.moql.querier.mongodb.MongoDBQuerier;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

@OpDefiner(name = "MongoDBReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		// input ports
}, outputPorts = {
		// output ports
		@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "", compoxes = {
				// compoxes
		})
public class MongoDBReader extends BaseReaderOperator {

	// Query text from the "sql" parameter; it is passed unchanged both to the querier and to table
	// extraction for IO reporting.
	protected String sql;

	protected AuthSettingsService authSettingsService;
	protected SettingServiceParameter settingServiceParameter;
	protected String dbType;
	protected String database;
	protected MongoDBQuerier dataQuerier;
	protected MongoClient client;
	protected SettingsService settingsService;
	// Table set from the last report; it stays null until reportIOAction first reports.
	protected Set<String> ioTabls;

	public MongoDBReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		sql = groupParameter.getParameterValue("sql");
		GroupParameter dataSourceParameter = (GroupParameter) parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
		settingsService = getEngineContext().lookupService(SettingsService.class);
		authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
		// Connection settings live in the settings group registered under the configured service
		// id, and its nested "connectionSettings" group is resolved with the auth settings
		// service.
		GroupParameter connectionParameters = getConnectionParameters(settingsService, settingServiceParameter);
		BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
				.readConnectionSettings((GroupParameter) connectionParameters
						.getParameter("connectionSettings"), authSettingsService);
		dbType = connectionSettings.getDbType();
		database = connectionSettings.getDbName();
		// This operator owns the client opened here and releases it in operatorDestroy.
		client = MongoConnectionFactory.createConnection(connectionSettings);
		dataQuerier = new MongoDBQuerier(client);
	}

	// Fetches the settings group for the service id, strips tab parameters from it in place and
	// returns that same object.
	protected static GroupParameter getConnectionParameters(SettingsService settingsService,
																													SettingServiceParameter settingServiceParameter) {
		GroupParameter groupParameter = (GroupParameter) settingsService
				.getSettings(settingServiceParameter.getServiceId());
		OpParameterHelper.stripOffTabParameter(groupParameter);
		return groupParameter;
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected void operatorInitialize() {

	}

	@Override
	protected void operatorDestroy() {
		// Clearing the field after closing makes a second destroy call do nothing.
		if (client != null) {
			client.close();
			client = null;
		}
	}

	@Override
	protected void innerOperate() {
		try {
			// An IOException from querying or writing is rethrown unchecked, which aborts the
			// operation.
			RecordSet recordSet = dataQuerier.query(sql);
			List<Object[]> records = recordSet.getRecords();
			// The name joins operator alias and port alias; for example, alias "reader1" and port
			// alias "dataOut" give "reader1.dataOut".
			String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
			// For an empty result getColumnSetMetadata returns null, so the row set gets null
			// metadata.
			PlRowSet plRowSet = new GeneralPlRowSet(rowSetName, getColumnSetMetadata(recordSet));
			plRowSet.addRows(records);
			outputPort.write(plRowSet);
			reportIOAction(plRowSet.getColumnSetMetadata(), sql, records.size());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Reports only when the extracted table set differs from the previous report. A MoqlException
	// from table extraction is printed and swallowed, so a report failure never stops the read.
	// For example, database "shop" with tables orders and users gives the resource
	// "shop/orders,users".
	protected void reportIOAction(ColumnSetMetadata columnSetMetadata, String sql, int count) {
		try {
			Set<String> tables = MoqlHelper.extractTables(sql);
			// isEqualCollection ignores order, so the same tables listed in another order are not
			// reported again.
			if (ioTabls != null && CollectionUtils.isEqualCollection(ioTabls, tables)) {
				return;
			}
			ioTabls = tables;
			super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType,
					String.format("%s/%s", database, String.join(",", tables)), columnSetMetadata, count, -1);
		} catch (MoqlException e) {
			e.printStackTrace();
		}
	}

	// Types come from the first record only, and later rows are never inspected. The index i walks
	// the column definitions and the record side by side.
	protected ColumnSetMetadata getColumnSetMetadata(RecordSet recordSet) {
		if (recordSet.getRecordsCount() > 0) {
			ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
			Object[] record = recordSet.getRecord(0);
			int i = 0;
			RecordSetDefinition recordSetDefinition = recordSet.getRecordSetDefinition();
			for (ColumnDefinition columnDefinition : recordSetDefinition.getColumns()) {
				ColumnMetadata columnMetadata = new GeneralColumnMetadata(columnDefinition.getName());
				Object value = record[i];
				// Null and ObjectId values get the generic object type, and arrays and Lists
				// become arrays of object. Any other value is typed from its string form; for
				// example, 42 is typed from "42".
				if (value == null || value instanceof ObjectId) {
					columnMetadata.setType(DataTypeUtils.OBJECT_TYPE);
				} else if (value.getClass().isArray() || (value instanceof List)) {
					columnMetadata.setType(new ArrayType(DataTypeUtils.OBJECT_TYPE));
				} else {
					columnMetadata.setType(DataTypeUtils.getPrimitiveType(value.toString()));
				}
				columnSetMetadata.getColumns().add(columnMetadata);
				++i;
			}
			return columnSetMetadata;
		}
		return null;
	}
}
