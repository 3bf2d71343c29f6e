/*
 * Turns one text column of each input row into an embedding vector by calling a remote HTTP JSON
 * service and reading the vector back from the reply. preDealRequestParams puts the text under
 * Input and, through fillSignature and getAuthorization, stamps a timestamp and a signed
 * Authorization header into the shared headerMap. buildHeaderMap then adds the fixed headers once.
 * The reply passes through toResponseObject (parse), isValidate (error check), extractEmbeddings
 * (first vector) and reportBankSlip (token usage). The signature covers a JSON body that
 * getAuthorization builds itself, so the request body must serialize to that same text.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.log4j.Level;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "TencentHunYuanTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, 
inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, 
    outputPorts = {@Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true)}, 
            parameters = "<parameters/>", 
            compoxes = {})
public class TencentHunYuanTextEmbedding extends WebTextEmbedding {
    public static final String REQUEST_URL = "https://hunyuan.tencentcloudapi.com";

    public static final String ALGORITHM = "TC3-HMAC-SHA256";

    public static final String SERVICE = "hunyuan";

    public static final String HOST = "hunyuan.tencentcloudapi.com";

    public static final String REGION = "ap-beijing";

    public static final String ACTION = "GetEmbedding";

    public static final String VERSION = "2023-09-01";

    public static final String PARAM_INPUT = "Input";

    public TencentHunYuanTextEmbedding(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // The endpoint is fixed here rather than read from the node's parameters.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void isValidate(String name, Object response) {
        JsonObject jo = (JsonObject) response;
        // A service error is reported as a nested Response.Error object whose Message text becomes
        // the exception message; no Error object means the call succeeded.
        JsonObject error = jo.getAsJsonObject("Response")
                .getAsJsonObject("Error");
        if (error == null) {
            return;
        }
        String msg = error.get("Message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects,
            Map<String, Object> map) {
        Map<String, Object> requestParams = new HashMap<>();
        // Only the configured column of the row is sent; the cast assumes that column holds a
        // String.
        String input = (String) objects[columnIndex];
        requestParams.put(PARAM_INPUT, input);
        // Signing needs the exact input text, so it happens here while the parameters are built,
        // refreshing the timestamp and Authorization entries for every row.
        fillSignature(input);
        return requestParams;
    }

    // The values must agree with the canonical headers in getAuthorization; changing Content-Type,
    // Host or the action here without changing them there breaks the signature.
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Host", HOST);
        headerMap.put("X-TC-Action", ACTION);
        headerMap.put("X-TC-Version", VERSION);
        headerMap.put("X-TC-Region", REGION);
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, String> buildHeaderMap(
            Map<String, Object> requestParams) {
        // fillSignature alone leaves at most two entries in headerMap, so fewer than three means
        // the fixed headers are not there yet; once added, later calls skip initialization and
        // only the signature entries are overwritten.
        if (headerMap.size() < 3) {
            initializeHeaderMap();
        }
        return headerMap;
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        // No query or form parameters are sent; the request carries only the JSON body.
        return null;
    }

    protected void fillSignature(String input) {
        try {
            // Seconds since the epoch, as required in both the header and the string to sign.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            headerMap.put("X-TC-Timestamp", timestamp);
            headerMap.put("Authorization", getAuthorization(timestamp, input));
        } catch (Exception e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected Object toResponseObject(HttpResponse httpResponse)
            throws IOException {
        // The entity's encoding header value, when present, is used as the charset name; otherwise
        // the body is decoded as UTF-8.
        Header header = httpResponse.getEntity().getContentEncoding();
        String charset = "utf-8";
        if (header != null) {
            charset = header.getValue();
        }

        byte[] bytes = IOUtils.toByteArray(httpResponse.getEntity().getContent());
        String data = new String(bytes, charset);
        try {
            JsonParser jsonParser = new JsonParser();
            return jsonParser.parse(data);
        } catch (Throwable t) {
            // The raw body is logged before rethrowing so that non-JSON replies can be inspected.
            this.getEngineContext().log(alias, Level.INFO, data, null);
            throw t;
        }
    }

    protected String getAuthorization(String timestamp, String input)
            throws Exception {
        // 步骤2：拼接规范请求串
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Appending "000" turns seconds into milliseconds, e.g. "1700000000" becomes
        // 1700000000000; the day is formatted in UTC because the credential scope date must match
        // the signing day on the server side.
        String date = sdf.format(new Date(Long.parseLong(timestamp + "000"))
                );
        String httpRequestMethod = "POST";
        String canonicalUri = "/";
        String canonicalQueryString = "";
        // Each canonical header is lowercase name:value ending in a newline, and signedHeaders
        // must list the same names in the same order.
        String canonicalHeaders = "content-type:application/json; charset=utf-8\n"
        + "host:hunyuan.tencentcloudapi.com\n" + "x-tc-action:"
        + ACTION.toLowerCase() + "\n";

        String signedHeaders = "content-type;host;x-tc-action";

        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        // The payload is written by hand so its exact bytes are known; its SHA-256 hex goes into
        // the canonical request and must equal the hash of the body actually sent.
        jsonWriter.setLenient(true);

        jsonWriter.beginObject();
        jsonWriter.name(PARAM_INPUT).value(input);
        jsonWriter.endObject();
        String payload = stringWriter.toString();

        String hashedRequestPayload = HunYuanEmbeddingUtil.sha256Hex(payload);

        // The empty query string still takes a line, and the extra newline after canonicalHeaders
        // gives the blank line that separates the headers from the signed header list.
        String canonicalRequest = httpRequestMethod + "\n" + canonicalUri
        + "\n" + canonicalQueryString + "\n" + canonicalHeaders + "\n"
        + signedHeaders + "\n" + hashedRequestPayload;
        

        // 步骤3：拼接待签名字符串
        String credentialScope = date + "/" + SERVICE + "/" + "tc3_request";
        // The string to sign is the algorithm, timestamp, scope and canonical request hash, one
        // per line.
        String hashedCanonicalRequest = HunYuanEmbeddingUtil.sha256Hex(canonicalRequest);
        String stringToSign = ALGORITHM + "\n" + timestamp + "\n"
        + credentialScope + "\n" + hashedCanonicalRequest;

        // 步骤4：计算签名
        byte[] secretDate = HunYuanEmbeddingUtil.hmac256(
                (("TC3" + authSettings.getAccessToken())).getBytes(StandardCharsets.UTF_8), date);
        // The key is derived in a chain: "TC3" plus the secret keys an HMAC over the date, that
        // result keys the service name, that keys "tc3_request", and the final key signs
        // stringToSign, giving lowercase hex.
        byte[] secretService = HunYuanEmbeddingUtil.hmac256(secretDate, SERVICE);
        byte[] secretSigning = HunYuanEmbeddingUtil.hmac256(secretService, "tc3_request");
        String signature = HunYuanEmbeddingUtil.printHexBinary(HunYuanEmbeddingUtil.hmac256(secretSigning, stringToSign)).toLowerCase();

        // 步骤5：拼接 Authorization
        String authorization = ALGORITHM + " " + "Credential="
        + (authSettings.getAccountName()) + "/" + credentialScope + ", "
        + "SignedHeaders=" + signedHeaders + ", " + "Signature="
        + signature;

        return  authorization;
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.get("Response").getAsJsonObject().getAsJsonObject("Usage");
        BigDecimal input = usage.get("TotalTokens").getAsBigDecimal();
        // Only the total token count is billed, taken from Response.Usage.TotalTokens.
        this.getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textEmbedding.total", input, null);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object response) {
        List<float[]> embeddings = new LinkedList<>();
        JsonObject jo = (JsonObject) response;
        JsonArray data = jo.get("Response").getAsJsonObject().getAsJsonArray("Data");
        // An empty Data array yields an empty list instead of an error.
        if (data.size() == 0) {
            return embeddings;
        }
        // Only the first item is read, because each request carries a single input text.
        JsonObject item = (JsonObject) data.get(0);

        JsonArray jsonEmbedding = item.get("Embedding").getAsJsonArray();
        float[] embedding = new float[jsonEmbedding.size()];
        for(int i = 0; i < jsonEmbedding.size(); ++i) {
            embedding[i] = jsonEmbedding.get(i).getAsFloat();
        }
        embeddings.add(embedding);
        return embeddings;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}
