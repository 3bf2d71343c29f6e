/*
 * Stores each row handed to innerOperate as its own file in a MongoDB GridFS bucket.
 * presetAttributes reads the bucket, the chunk size, a file-naming expression and a table of
 * metadata expressions. operatorInitialize opens one client, database and bucket, which all rows
 * share until operatorDestroy closes the client. For each row, the naming and metadata expressions
 * are evaluated against that row's columns. Older files with the same name are removed, the row's
 * stream is uploaded, and the write is reported with the stored length.
 */
package org.gardavan.oyez.op.output.stream;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.bson.Document;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.InputPort;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.util.SengeeOperandUtils;

@OpDefiner(name = "OldGridFsOutputs", type = "Output", version = "1.0",
        portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = @Port(name = "streamIn",
                flowDataType = "/dataStream", option = false),
        outputPorts = {},
        parameters = "<parameters></parameters>", compoxes = {})
public class OldGridFsOutputs extends AbstractStreamOutput {
	
    protected String bucket = null;
    // 65536 bytes, replaced by the "chunkSize" parameter when it is set.
    protected int chunkSize = 65536;
    // namedPolicy是一个Moql的表达式，用于生成文件名
    protected Operand namedPolicy;
    // metadata的map<name, value>
    protected Map<String, Operand> metadataMap = new HashMap<String, Operand>();

    protected MongoClient mongoClient;
    protected MongoDatabase mongoDatabase;
    protected GridFSBucket gridFSBucket;

    // Field initializers run after the superclass constructor returns, so the inherited inputPorts
    // collection is already filled. The first port is taken, which is "streamIn", the only one the
    // annotation declares.
    protected InputPort<PlRowSet> inputPort = (InputPort<PlRowSet>) inputPorts
            .iterator().next();

    public OldGridFsOutputs(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        bucket = parameters.getParameterValue("bucket");
        chunkSize = parameters.getParameterValueAsInt("chunkSize",
                65536);
        // Without a "namedPolicy" parameter the expression is "streamName", so each file is named
        // after that column of the row. An expression that does not parse stops setup with an
        // IllegalArgumentException.
        try {
            namedPolicy = SengeeOperandUtils.createOperand(
                    parameters.getParameterValue("namedPolicy", "streamName"));
        } catch (MoqlException e) {
            throw new IllegalArgumentException(
                    "Create named policy failed!", e);
        }
        TableParameter tableParameter = (TableParameter) parameters
                .checkAndGetParameter("metadata");
        loadMetadataMap(tableParameter);
    }

    // A repeated name keeps the last row's expression, and a value that fails to parse aborts
    // setup with an IllegalArgumentException wrapping the MoqlException.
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

    // The service settings are read with the AuthSettingsService from the engine context. Any
    // Throwable there becomes an OperationRuntimeException.
    protected BracketDBConnectionSettings getConnectionSettings(
            String settingServiceId) {
        GroupParameter groupParameter = getServiceSettings(
                settingServiceParameter.getServiceId());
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

    protected void buildFeatureStates() {

    }

    // The client lives for the operator's whole run, so innerOperate uploads each row without
    // reconnecting. Settings are resolved only after the superclass has initialised.
    @Override
    protected synchronized void operatorInitialize() {
        super.operatorInitialize();

        BracketDBConnectionSettings connectionSettings = null;
        connectionSettings = getConnectionSettings(
                settingServiceParameter.getServiceId());
        String url = DBConfigurationUtils.makeUrl(
                connectionSettings.getUrl(), connectionSettings.getAddress(),
                connectionSettings.getPort(), connectionSettings.getDbName(),
                connectionSettings.getAccountName(),
                connectionSettings.getPassword());

        mongoClient = MongoClients.create(url);
        mongoDatabase = mongoClient.getDatabase(connectionSettings.getDbName());
        gridFSBucket = GridFSBuckets.create(mongoDatabase, bucket);
    }

    // The client is closed before the superclass is destroyed. The null check covers a destroy
    // that runs when initialisation never reached MongoClients.create.
    @Override
    protected synchronized void operatorDestroy() {
        if (mongoClient != null) {
            mongoDatabase = null;
            mongoClient.close();
        }

        super.operatorDestroy();
    }

    // Readiness depends only on the single input port.
    protected boolean isReady() {
        return inputPort.isReady();
    }

    // Example: with the default policy and a row whose streamName is "a.bin", the file is stored
    // as "/a.bin". A name that already starts with a slash is kept as it is.
    protected void innerOperate(String fromOpId, PlRowSet plRowSet,
            int streamDataType, Object[] data) {
        Map<String, Object> map = plRowSet.toMap(data);
        EntityMap entityMap = new EntityMapImpl(map);

        String fileName = (String) namedPolicy.operate(entityMap);
        if (fileName.charAt(0) != '/') {
            fileName = "/" + fileName;
        }
        
        //把相同的fileName的文件删除
        try {
			// Older files under the same name are removed first, so that after the upload
			// getFileSize finds only the new file.
			delete(fileName);
		} catch (IOException e) {
			
		}

        // Here the metadata expressions see this row's columns, so a metadata value can differ
        // from file to file.
        GridFSUploadOptions uploadOptions = buildGridFSUploadOptions(
                entityMap);
        // The finally block closes the stream whether or not the upload succeeds. A close failure
        // is dropped, so the upload's outcome decides the result.
        InputStream is = (InputStream) map.get(streamColumn);
        try {
            gridFSBucket.uploadFromStream(fileName, is, uploadOptions);
        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
        reportIOAction(fromOpId, IOType.OUTPUT, MediaType.FILE, null, fileName,
                null, -1, getFileSize(gridFSBucket, fileName));
    }

    // This runs right after the upload. With older copies deleted, the first match is the file
    // just written, and its length is the size that gets reported.
    protected long getFileSize(GridFSBucket gridFSBucket, String fileName) {
        GridFSFindIterable gridFsIter = findFile(gridFSBucket, fileName);
        
        GridFSFile file = gridFsIter.iterator().next();
        return file.getLength();
    }

    // Validate.notEmpty rejects a null or empty path. Each loop pass reruns the find through a
    // fresh iterator, so the loop ends once no file with that filename remains.
    protected void delete(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);

        while (gridFsIter.iterator().hasNext()) {
            GridFSFile file = gridFsIter.iterator().next();
            gridFSBucket.delete(file.getObjectId());
        }
    }

    // Searches for the whole path, the same name that innerOperate uploads under, so "/dir/x.bin"
    // and "/x.bin" are different files.
    protected GridFSFindIterable findFile(GridFSBucket gridFSBucket, String path) {
        Document filter = new Document("filename", path);

        return gridFSBucket.find(filter);
    }

    // The chunk size and the per-row metadata document are combined into one options object used
    // for a single upload.
    protected GridFSUploadOptions buildGridFSUploadOptions(EntityMap entityMap) {
        GridFSUploadOptions gridFSUploadOptions = new GridFSUploadOptions();
        gridFSUploadOptions.chunkSizeBytes(chunkSize);

        Document document = new Document();
        for (Map.Entry<String, Operand> entry : metadataMap.entrySet()) {
            Object v = entry.getValue().operate(entityMap);
            document.append(entry.getKey(), v);
        }
        gridFSUploadOptions.metadata(document);

        return gridFSUploadOptions;
    }
}
