/*
 * Turns each incoming record's image stream into text using the Baidu OCR REST service, and puts
 * the text back into the record. presetAttributes chooses the endpoint and how the language is
 * picked: either one fixed language, or a language taken from each record's metadata.
 * operatorInitialize fills the access token and form content type that every request reuses, so it
 * must run before innerOperate. innerOperate Base64-encodes the image, posts it, and passes the
 * JSON reply to getText, which joins the recognized lines.
 */
package org.gardavan.oyez.op.processing.stream.extractor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.thint.baidu.AbstractBaiduCloudOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "BaiduOCRExtractor", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "blockOut", flowDataType = "/streamBlock", option = true), parameters = "<parameters></parameters>", compoxes = {})
public class BaiduOCRExtractor extends AbstractBaiduCloudOperator {

    public static final String GENERAL_REQUEST_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
    public static final String ACCURATE_REQUEST_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic";
    public static final String REQUEST_PARAM_IMAGE = "image";
    public static final String REQUEST_PARAM_LANGTYPE = "language_type";

    // Shared by every request and filled once in operatorInitialize; it only ever holds the access
    // token.
    protected Map<String, String> paramMap;
    protected Map<String, String> headerMap;

    protected boolean accurateMode;
    protected boolean columnMode;
    protected String langType;
    protected String langTypeTag;

    public BaiduOCRExtractor(FlowNodeMetadata operatorMetadata,
                            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        paramMap = new HashMap<>();
        headerMap = new HashMap<>();
        accurateMode = false;
        columnMode = false;
    }

    protected void buildFeatureStates() {
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        // In column mode langType stays null and only langTypeTag is read, because the language is
        // looked up per record. Otherwise the endpoint mode picks which parameter supplies the
        // fixed language, and both default to CHN_ENG.
        columnMode = parameters.getParameterValueAsBoolean("columnMode", false);
        accurateMode = parameters.getParameterValueAsBoolean("accurateMode", false);
        if(!columnMode){
            if(!accurateMode){
                langType = parameters.getParameterValue("generalLangType", "CHN_ENG");
            }else{
                langType = parameters.getParameterValue("accurateLangType", "CHN_ENG");
            }
        }else{
            langTypeTag = parameters.getParameterValue("langTag", SengeeOperatorConstants.STREAM_META_LANGUAGE);
        }
    }

    // The output layout is always block metadata, whatever the input metadata is.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createBlockMetadata(false);
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();
        // This reads authSettings only after the super call, and the token stays fixed for the
        // operator's lifetime.
        paramMap.put("access_token", authSettings.getAccessToken());

        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] values) {
        // Slot 1 holds the image stream and is overwritten with the recognized text. Slot 0 names
        // the record in error messages, and slot 5 carries the stream metadata map.
        InputStream inputStream = (InputStream)(values[1]);

        try{

            byte[] bytes = InputStreamUtils.readInputStream(inputStream, -1);
            String imgStr = Base64.encodeBase64String(bytes);
            String lang = langType;
            if(columnMode){
                // If the record's metadata lacks the langTypeTag key, the language falls back to
                // CHN_ENG.
                Map<String, Object> streamMetas = (Map<String, Object>)values[5];
                lang = (String)streamMetas.get(langTypeTag);
                if(lang == null){
                    lang = "CHN_ENG";
                }
            }

            // These form fields are sent in utf-8 to match the url-encoded Content-Type set in
            // operatorInitialize.
            Map<String, String> fromParams = new HashMap<>();
            fromParams.put(REQUEST_PARAM_IMAGE, imgStr);
            fromParams.put(REQUEST_PARAM_LANGTYPE, lang);
            String requestUrl = GENERAL_REQUEST_URL;
            if(accurateMode){
                requestUrl = ACCURATE_REQUEST_URL;
            }
            HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                    requestUrl, RequestBuilder.post(), paramMap, headerMap,
                    fromParams, "utf-8");

            JsonObject jo = (JsonObject) doRequest(requestUrl, httpUriRequest);
            values[1] = getText(jo);
        }catch(Exception e){
            // Any failure is wrapped with the record name from values[0], including a reply that
            // is not a JSON object or lacks words_result.
            throw new OperationRuntimeException(String.format("Baidu OCR '%s' failed!", values[0]), e);
        }finally {
            // The stream is closed on both success and failure. Close errors are swallowed so they
            // cannot hide the result or the original exception.
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return values;
    }

    protected String getText(JsonObject jo){
        StringBuilder sbud = new StringBuilder();
        // Each entry's words value is followed by a newline. For example,
        // [{"words":"Hi"},{"words":"there"}] gives "Hi\nthere\n", and an empty array gives "".
        JsonArray ja = (JsonArray) jo.getAsJsonArray("words_result");

        for(int i=0;i<ja.size();i++){
            JsonObject j = (JsonObject) ja.get(i);
            JsonElement words=j.get("words");
            sbud.append(words.getAsString());
            sbud.append("\n");
        }

        return sbud.toString();
    }

}
