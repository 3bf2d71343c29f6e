/*
 * Adds a "language" string column to each row by sending the text of one configured column to an
 * HTTP service and reading the language from its JSON reply. The output schema gains one trailing
 * column, the source column is resolved to an index before rows flow, and each row is copied with
 * the detected language appended. Per row, innerOperate trims the text to maxLength, recognize
 * builds a POST with a "text" parameter, doRequest runs it on a fresh HTTP client and rejects any
 * non-200 status, and extractLanguage takes the reply's first key.
 */
package org.gardavan.oyez.op.processing.txt.recognizer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebOperator;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.http.HttpClientHelper;

public class FastTextLanguageRecognizer extends AbstractWebOperator {
    /**
     * Endpoint the text is posted to, read from the "url" parameter.
     */
    protected String url;
    protected String columnName;
    /**
     * Stays -1 until preBindColumnSetMetadata resolves columnName; any other preset value is kept
     * as is.
     */
    protected int columnIndex = -1;
    protected int maxLength = 1024;

    public FastTextLanguageRecognizer(FlowNodeMetadata operatorMetadata,
                                      FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // The new column is added after all input columns, matching innerOperate, which writes the
        // language at index objects.length.
        ColumnSetMetadata outputColumns = new GeneralColumnSetMetadata(
                columnSetMetadata);
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("language");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outputColumns.addColumn(columnMetadata);
        return outputColumns;
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        if (columnIndex == -1) {
            columnIndex = columnSetMetadata.getColumnIndex(columnName);
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        url = groupParameter.getParameterValue("url");
        columnName = groupParameter.getParameterValue("columnName");
        // Replaces the 1024 initializer with whatever the parameter lookup returns.
        maxLength = groupParameter.getParameterValueAsInt("maxLength");
    }

    @Override
    protected void isValidate(String name, Object response) {
        JsonObject jo = (JsonObject) response;
        // Returns quietly when "Response" holds no "Error" object; otherwise its "Message" text
        // becomes the exception message.
        JsonObject error = jo.getAsJsonObject("Response").getAsJsonObject("Error");
        if (error == null) {
            return;
        }
        throw new OperationRuntimeException(error.get("Message").getAsString());
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objects) {
        // The result is one slot longer than the input; when the text is null or empty that slot
        // stays null and the service is not called.
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);
        String text = (String) objects[columnIndex];
        if (text == null || text.isEmpty()) {
            return result;
        }
        // Caps the request size, e.g. with maxLength 1024 a 3000-character value sends only its
        // first 1024 characters.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        result[objects.length] = recognize(text);
        return result;
    }

    protected String recognize(String text) {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("text", text);
        HttpUriRequest httpUriRequest = null;
        try {
            // Passes null for the header map argument and for the entity, and encodes the single
            // "text" parameter as UTF-8 with the POST builder from getRequestBuilder.
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(url,
                    getRequestBuilder(), reqParams, buildHeaderMap(null), (HttpEntity) null, "utf-8");
            Object response = this.doRequest(url, httpUriRequest);
            return extractLanguage(response);
        } catch (UnsupportedEncodingException ex) {
            return "n/a";
        } catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }
    }

    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    protected Object doRequest(String uri, HttpUriRequest httpUriRequest)
            throws IOException {
        // A new client is built for every request with the operator's httpProxy and is closed in
        // the finally block, so no connection outlives one call.
        CloseableHttpClient httpClient = HttpClientHelper.generateClient(null, null,
                new HttpClientHelper.DefaultRedirectStrategy(), httpProxy);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            // Any status other than 200, e.g. 404, throws with a message naming the URI and the
            // code; the finally block still drains and closes the response.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new OperationRuntimeException(
                        String.format("Request uri(%s) failed! Code: %d",
                                httpUriRequest.getURI().toString(),
                                httpResponse.getStatusLine().getStatusCode()));
            }
            return toResponseObject(httpResponse);
        } finally {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpResponse.close();
            }
            httpClient.close();
        }
    }

    // The first key of the response object is taken as the detected language.
    protected String extractLanguage(Object response) {
        // The response must be a JsonObject or the cast fails; an object with no members yields
        // "n/a".
        JsonObject jo = (JsonObject) response;
        Iterator iterator = jo.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry =
                    (Map.Entry) iterator.next();
            return entry.getKey();
        }
        return "n/a";
    }
}
