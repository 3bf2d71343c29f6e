/*
 * Writes incoming row batches into one Milvus collection. presetAttributes reads the collection,
 * database, column mappings and optional partition expression, and sets up the settings service
 * that operatorInitialize then relies on to open the client. innerOperate takes one batch per
 * call, binds the column mapper to the first non-empty batch's column names, and turns the rows
 * into one value list per mapped column. It then inserts and flushes, and adds the batch size to
 * insertedCount, which finishOperate reports. operatorDestroy closes the client.
 */
package org.gardavan.oyez.op.writer.db;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.collection.FlushParam;
import io.milvus.param.dml.InsertParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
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
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.db.MilvusDataTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

/**
 * <p>
 * Milvus数据写入节点。
 * </p>
 */
@OpDefiner(name = "MilvusWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class MilvusWriter extends BaseOutputOperator {
    // Both are set in presetAttributes and read by getConnectionParameters to fetch the stored
    // connection group by its service id.
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;

    // Stays null until initializeClient runs, and is set back to null by operatorDestroy after it
    // closes the client.
    protected MilvusServiceClient milvusClient;

    protected String dbType;

    /**
     * 目标表名称
     */
    protected String collection;

    // Filled by operatorInitialize with the mapping entry names, in the mapper's entry order.
    protected List<String> collectionNames = new LinkedList<String>();

    /**
     * 分区名字MOQL表达式
     */
    protected Operand partitionOperand;

    /**
     * 输出列映射器
     **/
    protected OutputColumnsMapper<DataType> outputColumnsMapper;

    /**
     * 已经插入的记录数
     */
    protected int insertedCount = 0;

    /**
     * 数据库名称
     */
    protected String dbName;

    /**
     * {@inheritDoc}
     */
    public MilvusWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * {@inheritDoc}
     */
    protected void innerOperate(String actualPortName, PlRowSet plRowSet, int rowIndex, Object[] row) {
        // 没用，空实现
    }

    /**
     * {@inheritDoc}
     */
    protected void innerOperate() {
        // Each call handles one batch. An empty batch returns before binding or any server call,
        // so insertedCount is unchanged.
        PlRowSet rowSet = inputPort.read();
        if (rowSet.getRowsCount() == 0) {
            return;
        }

        // Binding happens once, with the first non-empty batch's column names, and later batches
        // reuse it without a new check.
        if (!outputColumnsMapper.isBinded()) {
            outputColumnsMapper.bind(ColumnSetMetadataUtils.getColumnNames(rowSet.getColumnSetMetadata()));
        }

        // The partition is computed from the first row only, so the whole batch goes to one
        // partition. A null result leaves the partition name unset.
        String partition = null;
        if (partitionOperand != null) {
            Object value = partitionOperand.operate(
                    new EntityMapImpl(rowSet.getRowAsMap(0)));
            if (value != null) {
                partition = value.toString();
            }
        }

        // Index i of columnValues matches the i-th mapping entry, because fillColumnValues and
        // this loop both walk the same entry list in the same order.
        List[] columnValues = fillColumnValues(rowSet);
        List<InsertParam.Field> fields = new ArrayList<>(columnValues.length);
        int i = 0;
        for (OutputColumnMappingEntry entry : outputColumnsMapper.getColumnMappingEntries()) {
            fields.add(new InsertParam.Field(entry.getName(), columnValues[i++]));
        }

        InsertParam.Builder builder = InsertParam.newBuilder()
                .withDatabaseName(dbName)
                .withCollectionName(collection)
                .withFields(fields);
        if (partition != null) {
            builder.withPartitionName(partition);
        }

        InsertParam insertParam = builder.build();
        // The client reports failure through the returned R object instead of throwing, so its
        // exception is checked and wrapped here.
        R<MutationResult> insertResult = milvusClient.insert(insertParam);
        if (insertResult.getException() != null) {
            throw new OperationRuntimeException(insertResult.getException());
        }

        // A flush of the collection is requested after every insert, so each batch costs two
        // server calls.
        FlushParam flushParam = FlushParam.newBuilder()
                .withDatabaseName(dbName)
                .addCollectionName(collection)
                .build();
        R<FlushResponse> responseR = milvusClient.flush(flushParam);
        if (responseR.getException() != null) {
            throw new OperationRuntimeException(responseR.getException());
        }

        // Rows are counted only after both the insert and the flush have returned without an
        // exception.
        insertedCount += rowSet.getRowsCount();
    }

    /**
     * 填充列向量
     *
     * @param rowSet 记录集
     * @return 列向量数组
     */
    protected List[] fillColumnValues(PlRowSet rowSet) {
        // Turns the row-major batch into column-major lists. For example, rows [1, "a"] and [2,
        // "b"] with two entries give the lists [1, 2] and ["a", "b"].
        List[] columnValueLists = initColumnValueLists();

        for (Object[] row : rowSet.getRows()) {
            Object[] out = outputColumnsMapper.calc(row);
            // The loop bound is out.length, so each mapped output value lands in the list at the
            // same index.
            for (int i = 0; i < out.length; i++) {
                columnValueLists[i].add(out[i]);
            }
        }

        return columnValueLists;
    }

    protected List[] initColumnValueLists() {
        // Creates one empty list per mapping entry. A mapper with no entries gives an empty array,
        // and the rows then add nothing.
        List[] columnValueLists = new List[outputColumnsMapper.getColumnMappingEntries().size()];
        for (int i = 0; i < columnValueLists.length; i++) {
            columnValueLists[i] = new LinkedList<>();
        }

        return columnValueLists;
    }

    // The synchronized null check makes repeated calls reuse the single client and not open a
    // second one.
    protected synchronized void initializeClient() {
        if (milvusClient != null) {
            return;
        }
        // The connection group is read from the "connectionSettings" child of the settings fetched
        // through the setting service.
        GroupParameter groupParameter = getConnectionParameters();
        GroupParameter connectionParameter = (GroupParameter) groupParameter
                .getParameter("connectionSettings");
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(connectionParameter,
                getEngineContext().lookupService(AuthSettingsService.class));
        // With an empty account name, the client connects with host and port only. Otherwise it
        // also sends the account name and password as authorization.
        if (StringUtils.isEmpty(connectionSettings.getAccountName())) {
            milvusClient = new MilvusServiceClient(ConnectParam.newBuilder()
                    .withHost(connectionSettings.getAddress())
                    .withPort(connectionSettings.getPort())
                    .build());
        } else {
            milvusClient = new MilvusServiceClient(ConnectParam.newBuilder()
                    .withHost(connectionSettings.getAddress())
                    .withPort(connectionSettings.getPort())
                    .withAuthorization(connectionSettings.getAccountName(),
                            connectionSettings.getPassword())
                    .build());
        }
    }

    @SuppressWarnings("rawtypes")
    protected void presetAttributes(GroupParameter groupParameter) {
        // The setting-service parameter is fetched with checkAndGetParameter. tableName and
        // catalogName default to an empty string when absent.
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        settingsService = getEngineContext().lookupService(SettingsService.class);

        collection = parameters.getParameterValue("tableName", "");
        dbName = parameters.getParameterValue("catalogName", "");
        GroupParameter columnMappings = (GroupParameter) parameters
                .getParameter("colMappings");
        try {
            outputColumnsMapper = new OutputColumnsMapper<DataType>(columnMappings, new MilvusDataTypeConvertor());
            // An empty partitionName leaves partitionOperand null, so innerOperate sends no
            // partition name.
            String partition = parameters.getParameterValue("partitionName", "");
            if (!partition.isEmpty()) {
                partitionOperand = ExpressionFactory.createExpression(partition);
            }
        } catch (MoqlException e) {
            // A MOQL error from the mapper or the partition expression becomes a localized message
            // that names this node's alias and the operand taken from the error text.
            String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias, new Object[]{operand}));
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void buildFeatureStates() {
        // 没用，空实现
    }

    /**
     * {@inheritDoc}
     */
    protected void operatorInitialize() {
        // The client is opened before the entry names are copied, and the mapper used here must
        // already exist from presetAttributes.
        initializeClient();

        for (OutputColumnMappingEntry outputColumnMappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            collectionNames.add(outputColumnMappingEntry.getName());
        }
    }

    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        // Tab parameters are stripped from the fetched group before the caller looks up
        // "connectionSettings" in it.
        OpParameterHelper.stripOffTabParameter(groupParameter);

        return groupParameter;
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        ColumnSetMetadata sendColumnSetMetadata = null;
        // The target is reported as database name and collection name. For example, database
        // "shop" and collection "items" give "shop/items". The row count comes from insertedCount.
        reportIOAction((String) null, IOType.OUTPUT, MediaType.TABLE, dbType,
                String.format("%s/%s", dbName, collection),
                sendColumnSetMetadata, insertedCount, -1L);

        // The I/O report is sent before the base class finishes, with the count built up over all
        // batches.
        super.finishOperate(state, errorMessage);
    }

    /**
     * {@inheritDoc}
     */
    protected void operatorDestroy() {
        // Clearing the field after closing lets a later initializeClient call build a new client
        // instead of returning early.
        if (milvusClient != null) {
            milvusClient.close();
            milvusClient = null;
        }
    }
}
