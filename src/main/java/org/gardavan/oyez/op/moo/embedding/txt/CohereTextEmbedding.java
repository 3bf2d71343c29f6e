package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * <div class="explanation_en">
 * <h3>Preface</h3>
 *
 * This operator is the official implementation link of the Cohere embedding model：
 * </p>
 *
 * <pre>
 *     <a href="https://docs.cohere.com/reference/embed">official implementation link</a>
 * </pre>
 *
 * <h3>Nodegraph property definition</h3>
 *
 * The following instances define a typical embedding model operator:
 * <p/>
 *
 * <pre>
 *         &lt;oyez:cl-op code=&quot;embeddingTxt&quot; submittable=&quot;true&quot;&gt;
 *             &lt;oyez:cl-op-name&gt;embeddingTxt&lt;/oyez:cl-op-name&gt;
 *             &lt;oyez:moo dictId="cohere_dict"&gt;
 *                 &lt;oyez:type&gt;cohere&lt;/oyez:type&gt;
 *                 &lt;oyez:configId&gt;embeddingTxt&lt;/oyez:configId&gt;
 *                 &lt;oyez:needSerializeResponse&gt;false&lt;/oyez:needSerializeResponse&gt;
 *                 &lt;oyez:modelParams&gt;
 *                     &lt;oyez:modelParam name="input_type" value="___"/&gt;
 *                     &lt;oyez:modelParam name="truncate" value="___"/&gt;
 *                     &lt;oyez:modelParam name="modelName" value="___"/&gt;
 *                 &lt;/oyez:modelParams&gt;
 *                 &lt;oyez:requestParams&gt;
 *                     &lt;oyez:requestParam name="api_key" value="___"/&gt;
 *                 &lt;/oyez:requestParams&gt;
 *             &lt;/oyez:moo&gt;
 *         &lt;/oyez:cl-op&gt;
 *
 * </pre>
 *
 * <p>
 * In the above cases, all parameters can correspond to the official ones;
 * <p>
 *
 * <pre>
 *     dictId is the resource dictionary id associated with this operator
 *     modelName is the model name corresponding to this cohere model configuration
 *     type is the service provider name of this model
 *     configId is the version number/alias of the model configuration of this service provider
 * </pre>
 *
 * <h3>Resource Dictionary Property Definition</h3>
 * <p>
 * The following instances define a typical embedding resource dictionary, associated with the operator through "dictionary id":
 * <p/>
 *
 * <pre>
 *         &lt;consl:cl-ref-dict id="cohere_dict" category="MooConfig"&gt;
 *             &lt;op&gt;oyez&lt;/op&gt;
 *             &lt;moo category="ModelProvider" kind="Embedding" dataFormat="cohere" requestUrl="___"&gt;
 *                 &lt;modelProvidor name="___" configId="___"&gt;
 *                     &lt;supportedModels&gt;
 *                         &lt;modelMetadata version="___" totalSlip="___"/&gt;
 *                         &lt;modelMetadata version="___" totalSlip="___"/&gt;
 *                         ......
 *                     &lt;/supportedModels&gt;
 *                     &lt;feature&gt;
 *                        &lt;property name="RequestType" value="Http"&gt;&lt;/property&gt;
 *                        &lt;property name="time.out" value="___"&gt;&lt;/property&gt;
 *                        &lt;property name="read.time.out" value="___"&gt;&lt;/property&gt;
 *                        &lt;property name="retry.times" value="___"&gt;&lt;/property&gt;
 *                     &lt;/feature&gt;
 *                     &lt;authSetting authId="___" needRefresh="___"&gt;
 *                        &lt;authMetadata name="___" value="___"/&gt;
 *                        &lt;authMetadata name="___" value="___"/&gt;
 *                     &lt;/authSetting&gt;
 *                 &lt;/modelProvidor&gt;
 *             &lt;/moo&gt;
 *         &lt;/consl:cl-ref-dict&gt;
 * </pre>
 *
 * <div class="definition"></div>
 * </div>
 * <div class="explanation_cn">
 * <h3>前言</h3>
 * 这是Cohere的文本规约模型的官方实现链接：
 * <p/>
 *
 * <pre>
 *     <a href="https://docs.cohere.com/reference/embed">官方实现链接</a>
 * </pre>
 *
 * <h3>节点属性定义</h3>
 * 以下实例定义了一个典型的规约模型的算子：
 * <p/>
 *
 * <pre>
 *         &lt;oyez:cl-op code=&quot;embeddingTxt&quot; submittable=&quot;true&quot;&gt;
 *             &lt;oyez:cl-op-name&gt;embeddingTxt&lt;/oyez:cl-op-name&gt;
 *             &lt;oyez:moo dictId="cohere_dict"&gt;
 *                 &lt;oyez:type&gt;cohere&lt;/oyez:type&gt;
 *                 &lt;oyez:configId&gt;embeddingTxt&lt;/oyez:configId&gt;
 *                 &lt;oyez:needSerializeResponse&gt;false&lt;/oyez:needSerializeResponse&gt;
 *                 &lt;oyez:modelParams&gt;
 *                     &lt;oyez:modelParam name="input_type" value="___"/&gt;
 *                     &lt;oyez:modelParam name="truncate" value="___"/&gt;
 *                     &lt;oyez:modelParam name="modelName" value="___"/&gt;
 *                 &lt;/oyez:modelParams&gt;
 *                 &lt;oyez:requestParams&gt;
 *                     &lt;oyez:requestParam name="api_key" value="___"/&gt;
 *                 &lt;/oyez:requestParams&gt;
 *             &lt;/oyez:moo&gt;
 *         &lt;/oyez:cl-op&gt;
 *
 * </pre>
 *
 * 其中，所有参数均可以与官方露出参数对应；
 * <p/>
 *
 * <pre>
 *     dictId为本算子所关联的资源字典id
 *     modelName为本cohere模型配置所对应的模型名称
 *     type为本模型的服务商名称
 *     configId为本服务商的模型配置版本号/别名
 * </pre>
 *
 * <h3>资源字典属性定义</h3>
 * <p>
 * 以下实例定义了一个典型的embedding资源字典，通过"字典id"与算子关联:
 * <p/>
 *
 * <pre>
 *         &lt;consl:cl-ref-dict id="cohere_dict" category="MooConfig"&gt;
 *             &lt;op&gt;oyez&lt;/op&gt;
 *             &lt;moo category="ModelProvider" kind="Embedding" dataFormat="cohere" requestUrl="___"&gt;
 *                 &lt;modelProvidor name="___" configId="___"&gt;
 *                     &lt;supportedModels&gt;
 *                         &lt;modelMetadata version="___" totalSlip="___"/&gt;
 *                         &lt;modelMetadata version="___" totalSlip="___"/&gt;
 *                         ......
 *                     &lt;/supportedModels&gt;
 *                     &lt;feature&gt;
 *                        &lt;property name="RequestType" value="Http"&gt;&lt;/property&gt;
 *                        &lt;property name="time.out" value="___"&gt;&lt;/property&gt;
 *                        &lt;property name="read.time.out" value="___"&gt;&lt;/property&gt;
 *                        &lt;property name="retry.times" value="___"&gt;&lt;/property&gt;
 *                     &lt;/feature&gt;
 *                     &lt;authSetting authId="___" needRefresh="___"&gt;
 *                        &lt;authMetadata name="___" value="___"/&gt;
 *                        &lt;authMetadata name="___" value="___"/&gt;
 *                     &lt;/authSetting&gt;
 *                 &lt;/modelProvidor&gt;
 *             &lt;/moo&gt;
 *         &lt;/consl:cl-ref-dict&gt;
 * </pre>
 *
 * <div class="definition"></div>
 * </div>
 **/
@OpDefiner(name = "CohereTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
				@Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true) }, parameters = "<parameters/>", compoxes = {})
public class CohereTextEmbedding extends WebTextEmbedding {
	public static final String REQUEST_URL = "https://api.cohere.ai/v1/embed";

	public static final String PARAM_INPUT_TYPE = "input_type";
	public static final String PARAM_TRUNCATE = "truncate";
	public static final String PARAM_TEXTS = "texts";
	public static final String PARAM_MODEL = "model";

	protected String model;

	public CohereTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Assigned after the super constructor has run, so this fixed endpoint replaces any
		// requestUrl set during super construction.
		requestUrl = REQUEST_URL;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		// Runs the parent setup first so that modelParamMap is already filled before it is edited
		// below.
		super.presetAttributes(groupParameter);

		// Moves modelName out of the model parameters so it is not sent under that key. It goes
		// out as "model" in each request body instead, and is null when no modelName was
		// configured.
		model = (String)modelParamMap.remove("modelName");

		// Defaults apply when the operator leaves them unset: input_type becomes "search_document"
		// and truncate becomes "END".
		modelParamMap.put(PARAM_INPUT_TYPE,
						  groupParameter.getParameterValue(PARAM_INPUT_TYPE, "search_document"));
		modelParamMap.put(PARAM_TRUNCATE, groupParameter.getParameterValue(PARAM_TRUNCATE, "END"));
	}

	// Any response with a top-level "message" field counts as a failure and raises
	// InvokeMooException with that text. A response without the field passes. The field must be a
	// JSON primitive, or the cast throws ClassCastException.
	@Override
	protected void isValidate(String type, Object response) {
		JsonObject jo = (JsonObject)response;
		JsonPrimitive error = (JsonPrimitive)jo.get("message");
		if (error == null) {
			return;
		}

		String msg = error.getAsString();
		throw new InvokeMooException(msg);
	}

	// Builds a new body for each row instead of forwarding map. Only model, texts, input_type and
	// truncate are sent, and any other entries of map are dropped.
	@Override
	protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> map) {
		Map<String, Object> requestParams = new HashMap<>();
		requestParams.put(PARAM_MODEL, model);
		// Each request carries exactly one text, taken from column columnIndex of the row.
		// String.valueOf turns a null cell into the text "null".
		requestParams.put(PARAM_TEXTS, new String[] { String.valueOf(objects[columnIndex]) });
		requestParams.put(PARAM_INPUT_TYPE, map.get(PARAM_INPUT_TYPE));
		requestParams.put(PARAM_TRUNCATE, map.get(PARAM_TRUNCATE));

		return requestParams;
	}

	@Override
	protected void initializeHeaderMap() {
		// The bearer token is read when this method runs and stays in headerMap as read.
		headerMap.put(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", authSettings.getAccessToken()));
		headerMap.put(HttpHeaders.CONTENT_TYPE, "application/json;charset=utf-8");
		headerMap.put(HttpHeaders.CONNECTION, "keep-alive");
		HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
	}

	// Reports meta.billed_units.input_tokens as the "textEmbedding.input" amount for this node id
	// and service id. For example, billed_units {"input_tokens": 12} reports 12. All three levels
	// must be present, or a NullPointerException is thrown.
	@Override
	protected void reportBankSlip(Object result) {
		JsonObject jo = (JsonObject)result;
		JsonObject meta = jo.getAsJsonObject("meta");
		JsonObject usage = meta.getAsJsonObject("billed_units");

		BigDecimal input = usage.get("input_tokens").getAsBigDecimal();
		getEngineContext().reportBankSlip(id,
										  authSettingsServiceParameter.getServiceId(),
										  "textEmbedding.input",
										  input,
										  null);
	}

	// Each request sends a single text, so only the first vector of "embeddings" is read. An empty
	// array gives an empty list. For example, {"embeddings": [[0.5, -1.25, 2.0]]} gives one
	// float[3] of {0.5f, -1.25f, 2.0f}.
	@Override
	protected List<float[]> extractEmbeddings(Object response) {
		List<float[]> embeddings = new LinkedList<>();
		JsonObject jo = (JsonObject)response;

		// embeddings部分
		JsonArray datArray = jo.getAsJsonArray("embeddings");
		if (datArray.size() == 0) {
			return embeddings;
		}

		// The first element must be a JSON array of numbers. getAsFloat narrows each value to
		// float precision.
		JsonArray jsonEmbedding = (JsonArray)datArray.get(0);
		float[] embedding = new float[jsonEmbedding.size()];
		for (int i = 0; i < jsonEmbedding.size(); ++i) {
			embedding[i] = jsonEmbedding.get(i).getAsFloat();
		}
		embeddings.add(embedding);

		return embeddings;
	}

	@Override
	protected RequestBuilder getRequestBuilder() {
		// POST, because the parameters travel in a JSON body.
		return RequestBuilder.post();
	}

}
