/*
 * Translates one text column of each row through a remote HTTP translation endpoint and appends
 * the result as an extra string column. presetAttributes reads the source and target language
 * either as fixed values (defaulting to "auto" and "zh") or as names of columns that carry a
 * per-row language. operatorInitialize fills query and header maps that every request reuses. On
 * the first row innerOperate calls bind to turn column names into indexes, then for each row posts
 * a JSON body and joins the returned "dst" strings into the new column, which
 * createOutputColumnSetMetadata declares.
 */
package org.gardavan.oyez.op.processing.txt.transformer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.thint.baidu.AbstractBaiduCloudOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.http.HttpClientHelper;

@OpDefiner(name = "BaiduTranslator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class BaiduTranslator extends AbstractBaiduCloudOperator {
	public static final String REQUEST_URL = "https://aip.baidubce.com/rpc/2.0/mt/texttrans/v1";

	public static final String REQUEST_PARAM_FROM = "from";
	public static final String REQUEST_PARAM_TO = "to";
	public static final String REQUEST_PARAM_QUERY = "q";

	// Filled once in operatorInitialize and shared, unchanged, by every row's request.
	protected Map<String, String> paramMap = new HashMap<String, String>();
	protected Map<String, String> headerMap = new HashMap<String, String>();
	protected String fromLang;
	protected String fromColumn = null;
	// Stays -1 until bind runs, and is only read when fromColumn is set.
	protected int fromColumnIndex = -1;
	protected String toLang;
	protected String toColumn = null;
	protected int toColumnIndex = -1;
	protected String content;
	// A value of -1 also serves as the "not yet bound" flag that innerOperate checks before each
	// row.
	protected int contentIndex = -1;

	public BaiduTranslator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// In column mode fromLang stays null and the language is taken from the named column on
		// each row instead.
		boolean fromColumnMode = this.parameters.getParameterValueAsBoolean("fromColumnMode", false);
		if (!fromColumnMode) {
			this.fromLang = this.parameters.getParameterValue("fromLang", "auto");
		} else {
			this.fromColumn = this.parameters.getParameterValue("fromLangColumn");
		}

		boolean toColumnMode = this.parameters.getParameterValueAsBoolean("toColumnMode", false);
		if (!toColumnMode) {
			this.toLang = this.parameters.getParameterValue("toLang", "zh");
		} else {
			this.toColumn = this.parameters.getParameterValue("toLangColumn");
		}

		this.content = this.parameters.getParameterValue("contentColumn");
	}

	// Output columns are the input columns plus a trailing "translation" column
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		GeneralColumnSetMetadata outputColumnSetMetadata = new GeneralColumnSetMetadata(columnSetMetadata);
		ColumnMetadata columnMetadata = new GeneralColumnMetadata("translation");
		columnMetadata.setType(DataTypeUtils.STRING_TYPE);
		outputColumnSetMetadata.addColumn(columnMetadata);
		return outputColumnSetMetadata;
	}

	protected void buildFeatureStates() {
	}

	@Override
	protected void operatorInitialize() {
		super.operatorInitialize();
		// The token is read from the superclass's authSettings only after
		// super.operatorInitialize() has run, and is sent as a query parameter on every request.
		paramMap.put("access_token", authSettings.getAccessToken());
		headerMap.put("Content-Type", "application/json;charset=utf-8");
	}

	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
		// Column indexes can only be resolved once row metadata arrives, so binding happens on the
		// first row and later rows reuse the cached indexes.
		if (contentIndex == -1) {
			bind(columnSetMetadata);
		}

		String text = (String) objects[contentIndex];
		try {
			String from = this.fromLang;
			if (this.fromColumn != null) {
				// A per-row language from the configured column takes the place of the fixed
				// value.
				from = (String) objects[this.fromColumnIndex];
			}
			String to = this.toLang;
			if (this.toColumn != null) {
				to = (String) objects[this.toColumnIndex];
			}

			JsonObject jo = new JsonObject();
			jo.addProperty(REQUEST_PARAM_FROM, from);
			jo.addProperty(REQUEST_PARAM_TO, to);
			jo.addProperty(REQUEST_PARAM_QUERY, text);

			StringEntity entity = new StringEntity(jo.toString(), ContentType.APPLICATION_JSON);
			HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(REQUEST_URL, RequestBuilder.post(),
					paramMap, headerMap, entity, "utf-8");
			jo = (JsonObject) doRequest(REQUEST_URL, httpUriRequest);

			// Example: a 3-element row becomes 4 elements with the translation at index 3,
			// matching the column appended in createOutputColumnSetMetadata.
			Object[] out = new Object[objects.length + 1];
			System.arraycopy(objects, 0, out, 0, objects.length);
			out[objects.length] = getText(jo);
			return out;
		} catch (Exception e) {
			throw new OperationRuntimeException("Baidu translate failed!", e);
		}
	}

	protected String getText(JsonObject jo) {
		StringBuilder sbud = new StringBuilder();
		JsonObject result = jo.getAsJsonObject("result");
		JsonArray ja = result.getAsJsonArray("trans_result");
		// Each "dst" is followed by a newline, so segments "a" and "b" give "a\nb\n", and an empty
		// trans_result gives "".
		for (int i = 0; i < ja.size(); i++) {
			JsonObject j = (JsonObject) ja.get(i);
			JsonElement words = j.get("dst");
			sbud.append(words.getAsString());
			sbud.append("\n");
		}
		return sbud.toString();
	}

	// Only language columns that were configured get an index; the others stay -1 and are never
	// read, because innerOperate checks the column name first.
	protected void bind(ColumnSetMetadata columnSetMetadata) {
		this.contentIndex = columnSetMetadata.getColumnIndex(content);

		if (this.fromColumn != null) {
			this.fromColumnIndex = columnSetMetadata.getColumnIndex(this.fromColumn);
		}
		if (this.toColumn != null) {
			toColumnIndex = columnSetMetadata.getColumnIndex(this.toColumn);
		}
	}
}
