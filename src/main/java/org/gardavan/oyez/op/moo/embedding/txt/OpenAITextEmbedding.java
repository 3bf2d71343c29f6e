/*
 * Turns the value of one column of each input row into a text embedding by calling the OpenAI
 * embeddings endpoint. The constructor fixes the URL, and presetAttributes takes the model name
 * out of modelParamMap. preDealRequestParams then builds a body of just the model and that
 * column's value. After the response, isValidate throws on an error object, extractEmbeddings
 * reads the vector, and reportBankSlip records input and total tokens.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "OpenAITextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
    @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true)}, parameters = "<parameters/>", compoxes = {})
public class OpenAITextEmbedding extends WebTextEmbedding
{
    public static final String REQUEST_URL = "https://api.openai.com/v1/embeddings";
    public static final String PARAM_MODEL = "model";
    public static final String PARAM_INPUT = "input";

    protected String model;

    public OpenAITextEmbedding(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        // Set in the constructor, so every instance posts to REQUEST_URL unless requestUrl is
        // changed later.
        requestUrl = REQUEST_URL;
    }

    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        // The entry is removed rather than read, so "modelName" no longer sits in modelParamMap
        // once the model field holds it.
        model = (String) modelParamMap.remove("modelName");
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams)
    {
        return null;
    }

    @Override
    protected void isValidate(String url, Object response)
    {
        JsonObject jo = (JsonObject) response;
        // Only a JSON object under "error" makes this throw, and the exception carries that
        // object's "message" text.
        JsonObject error = (JsonObject) jo.get("error");
        if (error == null) {
            return;
        }

        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row,
            Map<String, Object> llmParams)
    {
        // llmParams is not read here; the body carries only "model" and "input".
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("model", model);
        // The value is taken as is from the row column chosen by columnIndex.
        requestParams.put("input", row[columnIndex]);

        return requestParams;
    }

    protected void initializeHeaderMap()
    {
        headerMap.put("Authorization",
                String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object response)
    {
        List<float[]> embeddings = new LinkedList<float[]>();
        JsonObject jo = (JsonObject) response;
        JsonArray datArray = jo.getAsJsonArray("data");
        // An empty "data" array returns an empty list instead of failing on get(0).
        if (datArray.size() == 0) {
            return embeddings;
        }

        // Only the first data item is read, so at most one vector comes back per response.
        JsonObject dataItem = (JsonObject) datArray.get(0);
        JsonArray jsonEmbedding = dataItem.get("embedding").getAsJsonArray();
        // The float array matches the JSON length: [0.25, -0.5, 1.0] becomes a float[3] with the
        // same three values.
        float[] embedding = new float[jsonEmbedding.size()];
        for (int i = 0; i < jsonEmbedding.size(); i++) {
            embedding[i] = jsonEmbedding.get(i).getAsFloat();
        }

        embeddings.add(embedding);
        return embeddings;
    }

    @Override
    protected void reportBankSlip(Object result)
    {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = (JsonObject) jo.get("usage");
        // Unlike the conversation operator, usage is reported whatever requestUrl holds.
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "textEmbedding.input", input, null);

        // The variable is reused for total_tokens, which is reported as textEmbedding.total.
        input = usage.get("total_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "textEmbedding.total", input, null);
    }

    @Override
    protected RequestBuilder getRequestBuilder()
    {
        return RequestBuilder.post();
    }
}
