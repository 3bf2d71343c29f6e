/*
 * Turns one column of each input row into a text embedding by calling the Vertex AI predict
 * endpoint. presetAttributes must run first: it moves the model name out of modelParamMap, fills
 * the URL placeholders, and stores the task type and auto-truncate flag. Later,
 * preDealRequestParams wraps the row's text into a single-instance request body. isValidate
 * rejects a response that carries an error object, and extractEmbeddings turns the first
 * prediction's values into a float array. No usage is reported for this operation.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.moo.embedding.txt.VertexAITextEmbeddingDescriptor;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "VertexAITextEmbedding",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true),
        outputPorts = @Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true),
        parameters = "<parameters/>",
        compoxes = {})
public class VertexAITextEmbedding extends WebTextEmbedding {
    // The location placeholder appears twice, in the host and in the path, and resolvePlaceholders
    // fills both from urlMap.
    public static final String REQUEST_URL = "https://${location}-aiplatform.googleapis.com/v1/projects/${projectId}/locations/${location}/publishers/google/models/${modelName}:predict";

    public static final String PARAM_TASK_TYPE = "task_type";
    public static final String PARAM_INSTANCES = "instances";
    public static final String PARAM_PARAMETERS = "parameters";

    public static final String PARAM_CONTENT = "content";

    // Holds the placeholder values for REQUEST_URL: modelName, location and projectId.
    protected Map<String, String> urlMap = new HashMap<>();

    public VertexAITextEmbedding(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter parameters) {
        super.presetAttributes(parameters);

        // remove both reads the model name and takes it out of modelParamMap, so the name travels
        // only in the URL; if it was absent, null is stored for the placeholder.
        urlMap.put("modelName", (String) modelParamMap.remove("modelName"));

        urlMap.put(VertexAITextEmbeddingDescriptor.PARAM_LOCATION,
                parameters.getParameterValue(VertexAITextEmbeddingDescriptor.PARAM_LOCATION));
        urlMap.put(VertexAITextEmbeddingDescriptor.PARAM_PROJECT_ID,
                parameters.getParameterValue(VertexAITextEmbeddingDescriptor.PARAM_PROJECT_ID));

        // Must come after all three urlMap entries are set, otherwise a placeholder stays
        // unresolved in requestUrl.
        this.requestUrl = PropertyPlaceholder.resolvePlaceholders(REQUEST_URL, urlMap);

        // Defaults to RETRIEVAL_DOCUMENT when the task type is not configured;
        // preDealRequestParams later copies it into every instance.
        modelParamMap.put(PARAM_TASK_TYPE,
                parameters.getParameterValue(PARAM_TASK_TYPE, "RETRIEVAL_DOCUMENT"));
        // Auto-truncate defaults to false and ends up in the request's parameters object, not in
        // the instance.
        modelParamMap.put(VertexAITextEmbeddingDescriptor.PARAM_AUTO_TRUNCATE,
                parameters.getParameterValueAsBoolean(VertexAITextEmbeddingDescriptor.PARAM_AUTO_TRUNCATE, false));
    }

    @Override
    protected void isValidate(String name, Object response) {
        JsonObject jo = (JsonObject) response;
        // A response without an "error" member passes; one with it is turned into an
        // InvokeMooException carrying the service's message.
        JsonObject error = (JsonObject) jo.get("error");
        if (error == null) {
            return;
        }
        String msg = error.get("message")
                .getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> paramMap) {
        Map<String, Object> requestParams = new HashMap<>();

        Map<String, Object> contentMap = new HashMap<>();
        // Only the configured column of the row is embedded; columnIndex selects it from the row's
        // values.
        contentMap.put(PARAM_CONTENT, objects[this.columnIndex]);
        contentMap.put(PARAM_TASK_TYPE, paramMap.get(PARAM_TASK_TYPE));
        // Builds the body shape
        // {"instances":[{"content":text,"task_type":type}],"parameters":{...}}, with exactly one
        // instance per call.
        requestParams.put(PARAM_INSTANCES, new Map[] {contentMap});

        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put(VertexAITextEmbeddingDescriptor.PARAM_AUTO_TRUNCATE,
                paramMap.get(VertexAITextEmbeddingDescriptor.PARAM_AUTO_TRUNCATE));
        requestParams.put(PARAM_PARAMETERS, parameterMap);

        return requestParams;
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        // Returns an empty map rather than null, so no extra string parameters are added for this
        // request.
        return new HashMap<>();
    }

    @Override
    protected void initializeHeaderMap() {
        // The bearer token is read from authSettings at the moment the headers are built.
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object response) {
        List<float[]> embeddings = new LinkedList<>();

        JsonObject jo = (JsonObject) response;
        JsonArray datArray = jo.getAsJsonArray("predictions");
        // An empty predictions array yields an empty list, meaning no embedding for this row.
        if (datArray.size() == 0) {
            return embeddings;
        }
        // Only the first prediction is read, matching the single instance sent per request.
        JsonObject prediction = (JsonObject) datArray.get(0);
        JsonArray jsonEmbedding = ((JsonObject) prediction.get("embeddings")).get("values").getAsJsonArray();
        // Copies values one by one, e.g. [0.12,-0.5,0.3] becomes a float[3] holding those three
        // numbers.
        float[] embedding = new float[jsonEmbedding.size()];
        for (int i=0; i<jsonEmbedding.size(); i++) {
            embedding[i] = jsonEmbedding.get(i).getAsFloat();
        }
        embeddings.add(embedding);
        return embeddings;
    }

    @Override
    protected void reportBankSlip(Object data) {

    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        // The predict endpoint is called with POST, carrying the JSON body.
        return RequestBuilder.post();
    }
}
