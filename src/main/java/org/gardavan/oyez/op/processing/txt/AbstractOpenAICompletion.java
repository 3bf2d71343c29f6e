/*
 * Runs an OpenAI completion for each input row: a subclass builds a prompt from the row's content
 * column, the prompt's tokens are counted with the configured model's encoding, and the completion
 * parameters plus prompt are POSTed as JSON, with the reply handed back to the subclass to form
 * the output row. presetAttributes must run before operatorInitialize, because the encoding lookup
 * reads the "model" entry it loads. The column index is bound lazily on the first row, and
 * completionParamMap is overwritten with each row's prompt and token budget.
 */
package org.gardavan.oyez.op.processing.txt;

import com.google.gson.JsonObject;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.ModelType;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.openai.AbstractOpenAIRestOperator;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.processing.openai.AbstractOpenAICompletionDescriptor;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * 基于OpenAI的Completion抽象算子
 */
public abstract class AbstractOpenAICompletion extends AbstractOpenAIRestOperator {
    public static final String REQUEST_URL = "https://api.openai.com/v1/completions";

    /**
     * Shared budget for prompt plus answer: a prompt's token count is subtracted from it to get
     * the answer's allowance.
     */
    public static final int MAX_TOKEN_LENGTH = 4096;

    /**
     * Static map from the configured "model" string to the tokenizer model type; only the two
     * entries added below exist.
     */
    public static Map<String, ModelType> modelTypeMap = new HashMap<String, ModelType>();

    static {
        modelTypeMap.put("text-davinci-002", ModelType.TEXT_DAVINCI_002);
        modelTypeMap.put("text-davinci-003", ModelType.TEXT_DAVINCI_003);
    }

    protected Map<String, Object> completionParamMap = new HashMap<String, Object>();

    protected Map<String, String> paramMap = new HashMap<String, String>();

    protected Map<String, String> headerMap = new HashMap<String, String>();

    protected String contentColumn;

    protected Encoding enc;

    /**
     * -1 means not yet bound; innerOperate resolves it from the first row's column metadata.
     */
    protected int contentIndex = -1;

    public AbstractOpenAICompletion(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        this.completionParamMap = AbstractOpenAICompletionDescriptor.readCompletionParameters(groupParameter);
        this.contentColumn = parameters.getParameterValue("contentColumn");
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();

        this.headerMap.put("Authorization", String.format("Bearer %s", this.authSettings.getAccessToken()));
        this.headerMap.put("Content-Type", "application/json;charset=utf-8");
        this.headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(this.headerMap);

        EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
        // The "model" completion parameter is cast to String and looked up in modelTypeMap to pick
        // the token encoding.
        ModelType modelType = modelTypeMap.get((String) this.completionParamMap.get("model"));
        this.enc = registry.getEncodingForModel(modelType);
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int batchNum, Object[] inRow) {
        if (this.contentIndex == -1) {
            this.bind(columnSetMetadata);
        }

        // The cast happens outside the try block, so a non-String value is not wrapped as an
        // OperationRuntimeException.
        String content = (String) inRow[this.contentIndex];
        String prompt = this.buildPrompt(content, inRow);
        int tokens = this.enc.countTokens(prompt);
        // A prompt of exactly 4096 tokens passes this check and gets a max_tokens of 0.
        if (tokens > MAX_TOKEN_LENGTH) {
            throw new OperationRuntimeException(String.format("The prompt tokens are %d, more than %d tokens!", tokens, MAX_TOKEN_LENGTH));
        }

        // Example: a 1000-token prompt leaves max_tokens = 4096 - 1000 = 3096; both entries
        // replace the previous row's values.
        completionParamMap.put("max_tokens", MAX_TOKEN_LENGTH - tokens);
        completionParamMap.put("prompt", prompt);
        JsonObject jo = (JsonObject) gson.toJsonTree(this.completionParamMap);

        // Failures while building the request, calling the service or building the output row are
        // all rethrown as one OperationRuntimeException carrying the cause.
        try {
            StringEntity entity = new StringEntity(jo.toString(), ContentType.APPLICATION_JSON);
            HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(REQUEST_URL, RequestBuilder.post(), paramMap, headerMap,
                    entity, "utf-8");
            jo = this.doRequest(REQUEST_URL, httpUriRequest);

            return this.buildOutRow(inRow, jo);
        } catch (Exception e) {
            throw new OperationRuntimeException("OpenAI completion failed!", e);
        }
    }

    /**
     * Receives the content column's value and the whole row, so the prompt can also draw on other
     * columns.
     */
    protected abstract String buildPrompt(String content, Object[] inRow);
    /**
     * Receives the parsed JSON response returned by doRequest for this row.
     */
    protected abstract Object[] buildOutRow(Object[] inRow, JsonObject outputJsonObject);

    protected void bind(ColumnSetMetadata columnSetMetadata) {
        // Looks up the position of the configured content column in the incoming column set.
        this.contentIndex = columnSetMetadata.getColumnIndex(this.contentColumn);
    }
}
