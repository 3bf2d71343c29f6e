/*
 * Base for operators that turn each input row into an HTTP request. The no-argument innerOperate
 * reads one row set from the input port and binds its column metadata. For each row, the
 * subclass's preDealRequestParams merges the row with the shared modelParamMap, and the result
 * becomes query parameters, headers and an entity. These go to HttpClientHelper together with
 * requestUrl and UTF-8, and the built request is passed to the subclass's request method.
 * presetAttributes fills requestUrl and the model name, so the request path relies on it having
 * run first.
 */
package org.gardavan.oyez.op.moo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebOperator;
import org.gardavan.util.http.HttpClientHelper;

public abstract class AbstractMooWeb extends AbstractWebOperator {

    /**
     * Endpoint for every request this operator builds; taken from the "requestUrl" parameter
     * unless it was already set before presetAttributes runs.
     */
    protected String requestUrl;
    /**
     * Settings shared by all rows; subclasses receive it in preDealRequestParams on every row.
     */
    protected Map<String, Object> modelParamMap = new HashMap<String, Object>();

    public AbstractMooWeb(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * The indexed per-row variant just yields an empty array; row processing here goes through the
     * two-argument overload instead.
     */
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int index, Object[] row) {
        return new Object[0];
    }

    protected void innerOperate() {
        // Only a single read is made, so one row set is handled per call.
        PlRowSet rowSet = inputPort.read();
        preBindColumnSetMetadata(rowSet.getColumnSetMetadata());
        for (Object[] row : rowSet.getRows()) {
            // Termination is checked before each row, so a stop request leaves the remaining rows
            // unsent.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(rowSet.getColumnSetMetadata(), row);
        }
    }

    protected void innerOperate(ColumnSetMetadata columnSetMetadata,
            Object[] row) {
        // The subclass builds the full parameter map first; query parameters, headers and entity
        // are then all derived from that same map.
        Map<String, Object> requestParams = preDealRequestParams(row,
                modelParamMap);
        Map<String, String> reqParams = buildRequestParams(requestParams);

        HttpUriRequest httpUriRequest = null;
        try {
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(requestUrl,
                    getRequestBuilder(), reqParams,
                    buildHeaderMap(requestParams),
                    buildHttpEntity(requestParams), "utf-8");
            request(httpUriRequest, columnSetMetadata, row, requestParams);
        } catch (UnsupportedEncodingException e) {
        }
    }

    protected abstract Map<String, Object> preDealRequestParams(Object[] row,
            Map<String, Object> modelParams);

    protected abstract void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] row,
            Map<String, Object> requestParams);

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        // The null check keeps a URL assigned earlier, so the parameter acts only as a fallback.
        if (null == requestUrl) {
            requestUrl = parameters.getParameterValue("requestUrl", null);
        }
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));
    }
}
