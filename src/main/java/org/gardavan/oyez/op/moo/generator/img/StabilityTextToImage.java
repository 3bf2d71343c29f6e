/*
 * Adapts a generic web text-to-image operator to the Stability AI text-to-image REST endpoint.
 * presetAttributes builds the request URL from the model name and fills the inherited
 * modelParamMap with generation options. readData turns each input row into a pair of prompt text
 * and output file name, and preDealRequestParams wraps that prompt into the request body.
 * Responses are accepted only when they carry an artifacts array, whose base64 entries are decoded
 * into image streams.
 */
package org.gardavan.oyez.op.moo.generator.img;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.http.HttpRequestHeaderHelper;
import org.gardavan.util.io.PathUtils;

@OpDefiner(
        name = "StabilityTextToImage",
        type = "Processing",
        version = "1.0",
        portrait = "",
        tags = {@TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python"),
                @TagPair(name = "opCats", value = "generator,img")},
        computionFramework = "oyez",
        inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)},
        outputPorts = {@Port(name = "streamOut", flowDataType = "/dataStream", option = true)},
        parameters = "<parameters/>",
        compoxes = {}
)
public class StabilityTextToImage extends WebTextToImage {

    // Position of the prompt column in the current row set; bindColumnIndex sets it on each
    // readData call and throws rather than leaving it at -1.
    protected int contentColumnIndex;
    protected String url = "https://api.stability.ai/v1/generation/%s/text-to-image";

    public StabilityTextToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        // The model name comes from the groupParameter argument, while the options below come from
        // the inherited parameters field.
        String engineId = groupParameter.getParameterValue("modelName");
        requestUrl = String.format(url, engineId);

        // The second argument is the fallback for each option: 512 by 512 pixels, cfg_scale 7, one
        // sample, 30 steps and preset NONE.
        int height = parameters.getParameterValueAsInt("height", 512);
        modelParamMap.put("height", height);
        int width = parameters.getParameterValueAsInt("width", 512);
        modelParamMap.put("width", width);
        int cfg_scale = parameters.getParameterValueAsInt("cfg_scale", 7);
        modelParamMap.put("cfg_scale", cfg_scale);
        int samples = parameters.getParameterValueAsInt("samples", 1);
        modelParamMap.put("samples", samples);
        int steps = parameters.getParameterValueAsInt("steps", 30);
        modelParamMap.put("steps", steps);
        String clip_guidance_preset = parameters.getParameterValue("clip_guidance_preset", "NONE");
        modelParamMap.put("clip_guidance_preset", clip_guidance_preset);
        String sampler = parameters.getParameterValue("sampler", "");
        // An empty sampler is left out of the request instead of being sent as an empty string.
        if (!sampler.isEmpty()) {
            modelParamMap.put("sampler", sampler);
        }
        String style_preset = parameters.getParameterValue("style_preset");
        // style_preset is stored whatever getParameterValue returns, with no fallback or emptiness
        // check.
        modelParamMap.put("style_preset", style_preset);
    }

    // A response passes when it has an artifacts member; otherwise its message text becomes the
    // InvokeMooException message.
    protected void isValidate(String context, Object response) {
        JsonObject jo = (JsonObject) response;
        if (jo.get("artifacts") != null) {
            return;
        }
        String msg = jo.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    protected String buildOutputFileName(Map<String, Object> rowMap) {
        // The row's column map is evaluated by onpOperator to yield a path, of which only the
        // final file-name part is kept.
        String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
        return PathUtils.getFileName(fileName);
    }

    // Yields one in-memory stream per artifact, in the order the array lists them, each holding
    // the fully decoded base64 bytes.
    protected List<InputStream> extractImages(Object response) {
        JsonObject jo = (JsonObject) response;
        JsonArray artifacts = jo.get("artifacts").getAsJsonArray();
        List<InputStream> inputStreams = new ArrayList<>();
        for (JsonElement jsonElement : artifacts) {
            JsonObject artifact = jsonElement.getAsJsonObject();
            String base64 = artifact.get("base64").getAsString();
            byte[] bytes = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            inputStreams.add(bais);
        }

        return inputStreams;
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        // Must run before rows are indexed, since readData reads the prompt through
        // contentColumnIndex.
        contentColumnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (contentColumnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", columnName));
        }
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The output layout ignores the input columns and is always the standard data stream
        // metadata.
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null result from upstream is passed on as null, with no column binding attempted.
        if (plRowSet == null) {
            return null;
        }

        List<String[]> prompts = new LinkedList<>();
        bindColumnIndex(plRowSet.getColumnSetMetadata());
        for (Object[] row : plRowSet.getRows()) {
            // String.valueOf turns a null cell into the text "null" rather than failing.
            String prompt = String.valueOf(row[contentColumnIndex]);
            Map<String, Object> rowMap = plRowSet.toMap(row);
            // Element 0 is the prompt and element 1 the file name; preDealRequestParams reads the
            // prompt through row[0].
            String[] r = {prompt, buildOutputFileName(rowMap)};
            prompts.add(r);
        }
        return prompts;
    }

    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> requestParams) {
        Map<String, Object> text_prompts = new HashMap<>();
        // row is one of the pairs built in readData, so row[0] is the prompt text.
        text_prompts.put("text", row[0]);
        text_prompts.put("weight", 1);
        // The API takes an array of weighted prompts; here it holds exactly one with weight 1, and
        // the same map is modified and returned.
        requestParams.put("text_prompts", new Map[]{text_prompts});
        return requestParams;
    }

    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    protected void initializeHeaderMap() {
        // The bearer token is read from authSettings each time the headers are built.
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

}
