/*
 * Writes one incoming byte stream into a MongoDB GridFS bucket through the driver itself.
 * presetAttributes reads the bucket, the chunk size and a table of metadata expressions.
 * openOutputStream then resolves connection settings from the configured service and opens a
 * client, database and bucket. It removes any file already stored under filePath and returns a
 * GridFS upload stream for that path. The client is kept in a field and closed in operatorDestroy.
 */
package org.gardavan.oyez.op.output.bytes;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gridfs.GridFsUFLBroker;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.util.OpParameterHelper;

@OpDefiner(name = "OldGridFsOutput", type = "Output", version = "1.0",
        portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = @Port(name = "bytesIn",
                flowDataType = "/dataBytes", option = false),
        outputPorts = {}, parameters = "", compoxes = {})
public class OldGridFsOutput extends AbstractBytesFileOutput {
    // 64 * 1024 = 65536 bytes per GridFS chunk, used when the "chunkSize" parameter is absent.
    public final static int DEFAULT_CHUNK_SIZE = 64 * 1024;

    // bucket 不能为NULL
    protected String bucket = null;

    protected int chunkSize = DEFAULT_CHUNK_SIZE;

    // metadata的map<name, value>
    protected Map<String, Operand> metadataMap = new HashMap<String, Operand>();

    // These three fields are set by openOutputStream and stay null until then, which is why
    // operatorDestroy checks the client for null.
    protected MongoClient mongoClient;
    protected MongoDatabase mongoDatabase;
    protected GridFSBucket gridFSBucket;

    public OldGridFsOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        bucket = parameters.getParameterValue("bucket");
        chunkSize = parameters.getParameterValueAsInt("chunkSize",
                DEFAULT_CHUNK_SIZE);
        // The "metadata" parameter is cast to a table whose rows carry "name" and "value" cells,
        // and each row becomes one compiled expression.
        TableParameter tableParameter = (TableParameter) parameters
                .checkAndGetParameter("metadata");
        loadMetadataMap(tableParameter);
    }

    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return new GridFsUFLBroker(uflBrokerConfiguration.getUrl(),
                uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }

    // Expressions are compiled once, at configuration time. A repeated name keeps the last row's
    // expression because HashMap.put replaces the earlier entry. A value that fails to parse
    // aborts setup with an IllegalArgumentException wrapping the MoqlException. Keys later reach
    // the metadata document in hash order, not row order.
    protected void loadMetadataMap(TableParameter tableParameter) {
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            String name = rowParameter.getParameterValue("name");
            String value = rowParameter.getParameterValue("value");
            try {
                metadataMap.put(name, ExpressionFactory.createExpression(value));
            } catch (MoqlException e) {
                throw new IllegalArgumentException(
                        "Create metadata value failed!", e);
            }
        }
    }

    protected void initFileBroker() {

    }

    // The order of steps matters. The settings come first because the URL and database name are
    // built from them. The bucket must exist before the delete can query it. The delete runs
    // before the upload stream opens. Example: with bucket "reports" and filePath "/out/a.bin",
    // earlier "/out/a.bin" files in that bucket are removed, then a new one is started.
    protected OutputStream openOutputStream() {
        BracketDBConnectionSettings connectionSettings = null;
        connectionSettings = getConnectionSettings(
                settingServiceParameter.getServiceId());
        // makeUrl combines the URL, address, port, database, account and password from the
        // settings into the connection string given to MongoClients.create.
        String url = DBConfigurationUtils.makeUrl(
                connectionSettings.getUrl(), connectionSettings.getAddress(),
                connectionSettings.getPort(), connectionSettings.getDbName(),
                connectionSettings.getAccountName(),
                connectionSettings.getPassword());

        mongoClient = MongoClients.create(url);
        mongoDatabase = mongoClient.getDatabase(connectionSettings.getDbName());
        gridFSBucket = GridFSBuckets.create(mongoDatabase, bucket);

        GridFSUploadOptions options = buildGridFSUploadOptions();

        deleteExistedFiles(filePath);

        // 打开输出流
        return gridFSBucket.openUploadStream(filePath, options);
    }

    protected void deleteExistedFiles(String filePath) {
        Document filter = new Document("filename", filePath);

        GridFSFindIterable gridFsIter = gridFSBucket.find(filter);
        // Each pass asks for a fresh iterator, which reruns the find. The loop therefore stops
        // once no file with that exact filename is left, and each match is deleted by its
        // ObjectId.
        while (gridFsIter.iterator().hasNext()) {
            GridFSFile file = gridFsIter.iterator().next();
            gridFSBucket.delete(file.getObjectId());
        }
    }

    // The tab-stripped service settings and the AuthSettingsService from the engine context are
    // read into connection settings. Any Throwable there becomes an OperationRuntimeException, so
    // setup faults surface as operator runtime failures.
    protected BracketDBConnectionSettings getConnectionSettings(
            String settingServiceId) {
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        try {
            return DBConfigurationUtils.readConnectionSettings(groupParameter,
                    (AuthSettingsService) getEngineContext()
                            .lookupService(AuthSettingsService.class));
        } catch (Throwable t) {
            throw new OperationRuntimeException("Initialize parameter faliled!",
                    t);
        }
    }

    protected GroupParameter getServiceSettings(String serviceId) {
        GroupParameter groupParameter = settingsService
                .getSettings(serviceId);
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    // The metadata expressions are evaluated against an EntityMapImpl with no entries. Each result
    // is stored under its row name in the metadata document, next to the configured chunk size.
    protected GridFSUploadOptions buildGridFSUploadOptions() {
        GridFSUploadOptions gridFSUploadOptions = new GridFSUploadOptions();
        gridFSUploadOptions.chunkSizeBytes(chunkSize);

        Document document = new Document();
        EntityMap entityMap = new EntityMapImpl();
        for (Map.Entry<String, Operand> entry : metadataMap.entrySet()) {
            Object v = entry.getValue().operate(entityMap);
            document.append(entry.getKey(), v);
        }
        gridFSUploadOptions.metadata(document);

        return gridFSUploadOptions;
    }

    protected void buildFeatureStates() {

    }

    @Override
    protected synchronized void operatorDestroy() {
        // 关闭基类
        super.operatorDestroy();

        // The superclass has already been shut down at this point, and only the client is closed
        // here.
        if (mongoClient != null) {
            mongoDatabase = null;
            mongoClient.close();
        }
    }
}
