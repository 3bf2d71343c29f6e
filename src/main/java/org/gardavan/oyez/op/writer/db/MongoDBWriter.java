/*
 * Writes incoming rows into a MongoDB collection, one document per row. presetAttributes opens a
 * MongoClient from the configured setting service and takes the collection name from the
 * "tableName" parameter. It also builds an OutputColumnsMapper from "colMappings". innerOperate
 * reads a row set, binds the mapper to its column names on first use, and turns each row into a
 * Document keyed by the mapping entry names. It sends these in bulk writes of the engine's row
 * batch size. insertedCount accumulates across calls and is reported once by finishOperate, and
 * operatorDestroy closes the client.
 */
package org.gardavan.oyez.op.writer.db;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.InsertOneModel;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.mongodb.MongoConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.db.MongoDBDataTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "MongoDBWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		// input ports
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
				// output ports
		}, parameters = "", compoxes = {
				// compoxes
		})
public class MongoDBWriter extends BaseOutputOperator {

	protected AuthSettingsService authSettingsService;
	protected SettingServiceParameter settingServiceParameter;
	protected String dbType;
	protected String database;
	protected String tableName;
	protected SettingsService settingsService;
	protected OutputColumnsMapper<Integer> outputColumnsMapper;
	protected MongoClient client;
	// Running total of rows queued for insertion across every innerOperate call, reported as the
	// output count in finishOperate.
	protected int insertedCount = 0;

	public MongoDBWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		GroupParameter dataSourceParameter = (GroupParameter) parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
		settingsService = getEngineContext().lookupService(SettingsService.class);
		authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
		GroupParameter connectionParameters = getConnectionParameters(settingsService, settingServiceParameter);
		BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
				.readConnectionSettings((GroupParameter) connectionParameters
						.getParameter("connectionSettings"), authSettingsService);
		dbType = connectionSettings.getDbType();
		database = connectionSettings.getDbName();
		client = MongoConnectionFactory.createConnection(connectionSettings);
		String tableNameParam = groupParameter.getParameterValue("tableName");
		// Keeps the text after the first dot, so "mydb.orders" becomes "orders"; with no dot,
		// indexOf gives -1 and the whole string is kept.
		tableName = tableNameParam.substring(tableNameParam.indexOf(".") + 1);
		GroupParameter columnMappings = (GroupParameter) parameters
				.getParameter("colMappings");
		// If the mappings cannot be parsed, the failing operand is pulled from the exception
		// message and reported in a localized error that names this operator's alias.
		try {
			outputColumnsMapper = new OutputColumnsMapper<Integer>(columnMappings, new MongoDBDataTypeConvertor());
		} catch (MoqlException e) {
			String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
			throw new OperationRuntimeException(OperatorsI18nMessageResource
					.format("01001100.msg", alias, new Object[] { operand }));
		}
	}

	@Override
	protected void finishOperate(RunningState state, String tailMessage) {
		// Sends the single output report, with no column metadata, before the base class finishes.
		reportIOAction((String) null, IOType.OUTPUT, MediaType.TABLE, dbType,
				String.format("%s/%s", database, tableName), (ColumnSetMetadata) null, insertedCount, -1);
		super.finishOperate(state, tailMessage);
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected void operatorInitialize() {

	}

	@Override
	protected void operatorDestroy() {
		if (client != null) {
			client.close();
			client = null;
		}
	}

	@Override
	protected void innerOperate() {
		PlRowSet plRowSet = inputPort.read();
		MongoDatabase mongoDatabase = client.getDatabase(database);
		List<OutputColumnMappingEntry<Integer>> columnMappingEntries = outputColumnsMapper.getColumnMappingEntries();
		List<InsertOneModel<Document>> tempDocuments = new ArrayList<>();
		// The mapper is bound only once, to the first row set's column names, and later row sets
		// reuse that binding.
		if (!outputColumnsMapper.isBinded()) {
			outputColumnsMapper.bind(ColumnSetMetadataUtils.getColumnNames(plRowSet.getColumnSetMetadata()));
		}
		for (int i = 0, l = plRowSet.getRowsCount(); i < l; ++i) {
			Object[] row = plRowSet.getRow(i);
			Document document = new Document();
			for (OutputColumnMappingEntry<Integer> columnMappingEntry : columnMappingEntries) {
				// Each entry computes its value from the positional row, and the entry name
				// becomes the document field name.
				Object value = columnMappingEntry.calc(row);
				document.put(columnMappingEntry.getName(), value);
			}
			tempDocuments.add(new InsertOneModel(document));
			// The batch is flushed when it reaches exactly the row batch size; for example, a size
			// of 1000 with 2500 rows gives two writes of 1000 here and one of 500 after the loop.
			// Because the test is equality, a size of zero or below never matches, and every row
			// goes in the final write.
			if (tempDocuments.size() == getEngineContext().getRowBatchSize()) {
				mongoDatabase.getCollection(tableName).bulkWrite(tempDocuments);
				tempDocuments.clear();
			}
			++insertedCount;
		}
		// Sends the rows left over after the last full batch, if any.
		if (tempDocuments.size() > 0) {
			mongoDatabase.getCollection(tableName).bulkWrite(tempDocuments);
			tempDocuments.clear();
		}
	}

	// The per-row variant does nothing; all writing happens in the no-argument innerOperate.
	@Override
	protected void innerOperate(String path, PlRowSet plRowSet, int i, Object[] row) {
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
}
