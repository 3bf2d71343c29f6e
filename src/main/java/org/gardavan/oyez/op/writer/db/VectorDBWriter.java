/*
 * Writes incoming row sets into a vector database collection as documents, upserting one batch per
 * non-empty row set. presetAttributes reads the target schema, table and column mappings.
 * operatorInitialize then opens a single shared client from settings looked up by service id. Each
 * innerOperate call binds the mapper on first use, reads the collection's index layout, and routes
 * each mapped column to the document id, the vector or an ordinary field. finishOperate reports
 * the accumulated row count against "schema/table" before handing off to the base class.
 */
package org.gardavan.oyez.op.writer.db;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.Collection;
import com.tencent.tcvectordb.model.DocField;
import com.tencent.tcvectordb.model.Document;
import com.tencent.tcvectordb.model.param.collection.FieldType;
import com.tencent.tcvectordb.model.param.collection.IndexField;
import com.tencent.tcvectordb.model.param.database.ConnectParam;
import com.tencent.tcvectordb.model.param.dml.InsertParam;
import com.tencent.tcvectordb.model.param.enums.ReadConsistencyEnum;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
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
import org.gardavan.sengee.op.writer.db.VectorDBTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

/**
 * One optional input port and no output ports, so rows only leave this operator through the
 * database client.
 */
@OpDefiner(name = "VectorDBWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class VectorDBWriter extends BaseOutputOperator {
	protected SettingServiceParameter settingServiceParameter;
	protected SettingsService settingsService;
	// Built lazily by initializeClient and shared by every innerOperate call until operatorDestroy
	// clears it.
	protected VectorDBClient vectorDBClient;
	// Filled from the connection settings in initializeClient and used only when reporting the
	// output action.
	protected String dbType;
	protected String dbName;
	protected String tableName;
	protected List<String> collectionNames = new LinkedList<String>();
	protected OutputColumnsMapper<FieldType> outputColumnsMapper;
	// Running total of rows sent across all upserts, reported once in finishOperate.
	protected int insertedCount = 0;

	public VectorDBWriter(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Left empty because rows are handled a whole row set at a time by the no-argument
	// innerOperate.
	@Override
	protected void innerOperate(String portName, PlRowSet rowSet,
			int rowIndex, Object[] currentRow) {
	}

	@Override
	protected void presetAttributes(GroupParameter attributes) {
		GroupParameter settingParam = (GroupParameter) parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		settingServiceParameter = new SettingServiceParameter(settingParam);
		settingsService = (SettingsService) getEngineContext().lookupService(
				SettingsService.class);
		dbName = parameters.getParameterValue("schemaName", "");
		tableName = parameters.getParameterValue("tableName", "");
		GroupParameter columnsParam = (GroupParameter) parameters
				.getParameter("colMappings");
		try {
			// The mapper converts mapped column types through VectorDBTypeConvertor; a
			// MoqlException becomes a localized error naming the offending operand.
			outputColumnsMapper = new OutputColumnsMapper<FieldType>(
					columnsParam, new VectorDBTypeConvertor());
		} catch (MoqlException e) {
			String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
			throw new OperationRuntimeException(
					OperatorsI18nMessageResource.format("01001100.msg", alias,
							new Object[] { operand }));
		}
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected void operatorInitialize() {
		// The client must exist before the first innerOperate, which calls vectorDBClient without
		// a null check.
		initializeClient();
		for (OutputColumnMappingEntry<FieldType> outputColumnMappingEntry : outputColumnsMapper
				.getColumnMappingEntries()) {
			collectionNames.add(outputColumnMappingEntry.getName());
		}
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = inputPort.read();
		// An empty set sends no request and leaves insertedCount unchanged.
		if (rowSet.getRowsCount() == 0) {
			return;
		}

		// Binding happens once, against the column names of the first non-empty row set.
		if (!outputColumnsMapper.isBinded()) {
			outputColumnsMapper.bind(ColumnSetMetadataUtils
					.getColumnNames(rowSet.getColumnSetMetadata()));
		}
		Collection collection = vectorDBClient.database(dbName).collection(
				tableName);
		String primaryKeyName = "";
		String vectorFeildName = "";
		List<IndexField> indexFields = collection.getIndexes();
		// If several indexes claim the primary key or the vector role, the last one seen wins.
		for (IndexField indexField : indexFields) {
			if (indexField.isPrimaryKey()) {
				primaryKeyName = indexField.getFieldName();
			}
			if (indexField.isVectorField()) {
				vectorFeildName = indexField.getFieldName();
			}
		}
		List<Object[]> rows = rowSet.getRows();
		List<Document> documents = new ArrayList<Document>(rows.size());
		for (Object[] row : rows) {
			Document.Builder b = Document.newBuilder();
			for (OutputColumnMappingEntry<FieldType> outputColumnMappingEntry : outputColumnsMapper
					.getColumnMappingEntries()) {
				// Evaluates this mapping entry against the current input row.
				Object columnValue = outputColumnMappingEntry.calc(row);
				if (outputColumnMappingEntry.getName().equals(primaryKeyName)) {
					// The mapped primary key value must already be a String, since it is cast
					// directly into the document id.
					b.withId((String) columnValue);
					continue;
				}
				if (outputColumnMappingEntry.getName().equals(vectorFeildName)) {
					// The vector column must yield a float[], which is widened element by element,
					// e.g. {0.5f, 1.25f} becomes [0.5, 1.25].
					float[] floatVector = (float[]) columnValue;
					List<Double> vector = new ArrayList<Double>(
							floatVector.length);
					for (float value : floatVector) {
						vector.add((double) value);
					}
					b.withVector(vector);
					continue;
				}
				// Any column that is neither the key nor the vector is stored as a plain field
				// under its mapped name.
				b.addDocField(new DocField(outputColumnMappingEntry.getName(),
						columnValue));
			}
			Document document = b.build();
			documents.add(document);
		}
		InsertParam insertParam = InsertParam.newBuilder()
				.addAllDocument(documents).build();
		// Upsert sends the whole row set in one request, so a row whose id already exists replaces
		// the stored document instead of failing.
		collection.upsert(insertParam);
		insertedCount += rowSet.getRowsCount();
	}

	@Override
	protected void finishOperate(RunningState state,
			String stateDescription) {
		// The target is reported as "schema/table", e.g. dbName "shop" and tableName "items" give
		// "shop/items".
		reportIOAction((String) null, IOType.OUTPUT, MediaType.TABLE, dbType,
				String.format("%s/%s", dbName, tableName),
				(ColumnSetMetadata) null, insertedCount, -1L);
		super.finishOperate(state, stateDescription);
	}

	@Override
	protected void operatorDestroy() {
		if (vectorDBClient != null) {
			// Dropping the reference lets a later initializeClient build a fresh client.
			vectorDBClient = null;
		}
	}

	// Synchronized with the null check so concurrent callers create at most one client.
	protected synchronized void initializeClient() {
		if (vectorDBClient != null) {
			return;
		}
		GroupParameter connectionParameter = getConnectionParameters();
		// Resolves the nested "connectionSettings" group, using the auth settings service to
		// supply the account credentials.
		BracketDBConnectionSettings bracketDBConnectionSettings = DBConfigurationUtils
				.readConnectionSettings((GroupParameter) connectionParameter
						.getParameter("connectionSettings"),
						(AuthSettingsService) getEngineContext().lookupService(
								AuthSettingsService.class));
		dbType = bracketDBConnectionSettings.getDbType();
		String url = bracketDBConnectionSettings.getUrl();
		// The stored password is passed to the client as its key.
		String key = bracketDBConnectionSettings.getPassword();
		ConnectParam connectParam = ConnectParam.newBuilder().withUrl(url)
				.withUsername(bracketDBConnectionSettings.getAccountName())
				.withKey(key).withTimeout(30).build();
		vectorDBClient = new VectorDBClient(connectParam,
				ReadConsistencyEnum.EVENTUAL_CONSISTENCY);
	}

	protected GroupParameter getConnectionParameters() {
		// Settings come from the service chosen in presetAttributes, so that method must run
		// first; the tab wrapper is stripped before the group is returned.
		GroupParameter owGroupParameter = settingsService
				.getSettings(settingServiceParameter.getServiceId());
		OpParameterHelper.stripOffTabParameter(owGroupParameter);
		return owGroupParameter;
	}

}
