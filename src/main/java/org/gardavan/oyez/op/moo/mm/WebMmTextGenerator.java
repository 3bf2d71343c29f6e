/*
 * Abstract operator that pairs a prompt input with a data-stream input, sends one HTTP POST to a
 * text-generation service per step, and writes one output row per generated text. The prompt is
 * built by joining the first column of the prompt rows. It is cached across steps and dropped only
 * once the stream's watermark equals the watermark the prompt was read with. Each step builds the
 * request from modelParamMap plus the prompt, then sends it and turns the response into rows.
 * Subclasses supply response checking and text extraction, and may override token counting and the
 * context limit.
 */
package org.gardavan.oyez.op.moo.mm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebOperator;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.http.HttpClientHelper;

/**
 * web文生文
 */
public abstract class WebMmTextGenerator extends AbstractWebOperator
{
    /**
     * Set in checkPorts to whichever input port carries "/dataStream"; the other input becomes
     * inputPort, which supplies the prompt.
     */
    protected OyezInputPort streamInputPort;
    protected String requestUrl;
    /**
     * Holds modelName and temperature from presetAttributes; each request copies it rather than
     * changing it.
     */
    protected Map<String, Object> modelParamMap = new HashMap<String, Object>();
    /**
     * Prompt cached between steps; null means the next innerOperate must read the prompt port.
     */
    protected String prompt;
    /**
     * Prompt port watermark taken when the cached prompt was read; compared with the stream
     * watermark to decide when to drop the prompt.
     */
    protected String promptWarterMark;

    public WebMmTextGenerator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected void checkPorts()
    {
        // Exactly two inputs are required: one stream port and one prompt port.
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 input port!",
                            alias));
        }
        // Any port whose type is not "/dataStream" is taken as the prompt port, so two non-stream
        // ports would leave streamInputPort null.
        for (FlowPort inPort : inputPorts) {
            if (inPort.getFlowDataType().equals("/dataStream")) {
                streamInputPort = (OyezInputPort) inPort;
            }
            else {
                inputPort = (OyezInputPort) inPort;
            }
        }

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 output port!",
                            alias));
        }

        this.outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int index, Object[] objects)
    {
        return new Object[0];
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
    }

    protected boolean isReady()
    {
        // Stream data is always needed. The prompt port only has to be ready when no prompt is
        // cached or the prompt port has more data coming.
        if (!streamInputPort.isReady()) {
            return false;
        }
        
        // Example: a prompt is cached and the prompt port has no more data, so a ready stream port
        // alone makes the operator ready.
        if(prompt!=null) {
            //已经缓存了Prompt
            if(!hasMoreData(inputPort)) {
                //没有新的prompt数据，直接使用缓存的prompt
                return true;
            }
        }
        return inputPort.isReady();
    }

    protected void innerOperate()
    {
        // The stream is read on every step, while the prompt port is read only when no prompt is
        // cached.
        PlRowSet streamSet = this.streamInputPort.read();

        if (prompt == null) {
            PlRowSet rowSet = this.inputPort.read();
            prompt = this.buildPrompt(rowSet);
            promptWarterMark = this.inputPort.getWaterMark();
        }

        try {
            innerOperate(prompt, streamSet);
        }
        finally {
            // Runs even if the request throws, so a prompt whose watermark has been reached is
            // never reused for a later stream batch.
            if (promptWarterMark != null && promptWarterMark
                    .equals(streamInputPort.getWaterMark())) {
                //最新的StreamData不早于prompt，清空prompt
                prompt = null;
            }
        }
    }

    /**
     * The stream set is passed only to preDealRequestParams; the returned map feeds the query
     * parameters, headers and body of the request.
     */
    protected void innerOperate(String prompt, PlRowSet streamSet)
    {
        Map<String, Object> requestParams = preDealRequestParams(prompt,
                streamSet, modelParamMap);

        Map<String, String> reqParams = buildRequestParams(requestParams);
        HttpUriRequest httpUriRequest = null;
        try {
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(requestUrl,
                    getRequestBuilder(), reqParams,
                    buildHeaderMap(requestParams),
                    buildHttpEntity(requestParams), "utf-8");
            request(httpUriRequest, prompt, requestParams);
        }
        catch (UnsupportedEncodingException e) {
            // 不可能发生
        }
    }

    protected String buildPrompt(PlRowSet promptSet)
    {
        // Concatenates column 0 of every row with no separator: rows ["a"], ["b"] give "ab". No
        // rows give "". A null cell appends "null".
        StringBuilder sbud = new StringBuilder();
        for (Object[] row : promptSet.getRows()) {
            sbud.append(row[0]);
        }
        return sbud.toString();
    }

    protected Map<String, Object> preDealRequestParams(String prompt,
            PlRowSet streamSet, Map<String, Object> requestParams)
    {
        // With the default countTokens and getMaxContextLength this check cannot fail, since no
        // int exceeds Integer.MAX_VALUE.
        int tokens = countTokens(prompt);
        if (tokens > getMaxContextLength()) {
            throw new OperationRuntimeException(
                    String.format("The prompt tokens are %d, more than %d tokens!",
                            tokens, getMaxContextLength()));
        }
        return preDealRequestParams(prompt, tokens, streamSet, requestParams);
    }

    protected Map<String, Object> preDealRequestParams(String prompt,
            int tokens, PlRowSet streamSet, Map<String, Object> requestParams)
    {
        // Copies the map so the shared modelParamMap stays unchanged; a "prompt" key already in it
        // is overwritten.
        Map<String, Object> params = new HashMap<String, Object>(requestParams);
        params.put("prompt", prompt);
        return params;
    }

    protected void request(HttpUriRequest httpUriRequest, String prompt,
            Map<String, Object> requestParams)
    {
        // One row is added per extracted text, so an empty list still writes an empty row set.
        PlRowSet outSet = createRowSet(
                MooColumnSetMetadataLibrary.createTextGenOutputMetadata());

        try {
            Object response = this.doRequest(requestUrl, httpUriRequest);
            // Called before extraction so the subclass can reject a bad response before any row is
            // built.
            this.reportBankSlip(response);
            List<String> texts = this.extractTexts(response);
            for (String text : texts) {
                outSet.addRow(toRow(prompt, text, requestParams));
            }
        }
        catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }

        // Output carries the prompt port's watermark, not the stream's.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] objects,
            Map<String, Object> requestParams)
    {
        PlRowSet outSet = createRowSet(
                MooColumnSetMetadataLibrary.createTextGenOutputMetadata());

        // This overload takes the prompt from column 0 of the given row instead of the cached
        // prompt.
        String prompt = (String) objects[0];
        try {
            Object response = this.doRequest(requestUrl, httpUriRequest);
            this.reportBankSlip(response);

            List<String> texts = this.extractTexts(response);
            for (String text : texts) {
                outSet.addRow(toRow(prompt, text, requestParams));
            }
        }
        catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected RequestBuilder getRequestBuilder()
    {
        return RequestBuilder.post();
    }

    /**
     * 校验响应是否正确
     * 
     * @param response
     */
    protected abstract void reportBankSlip(Object response);

    /**
     * 提取生成文本
     * 
     * @param response
     * @return
     */
    protected abstract List<String> extractTexts(Object response);

    protected Object[] toRow(String prompt, String text,
            Map<String, Object> requestParams)
    {
        // Three columns in order: prompt, generated text, and the request parameter map used for
        // the call.
        Object[] row = new Object[3];
        row[0] = prompt;
        row[1] = text;
        row[2] = requestParams;
        return row;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        // These values seed every request map built in preDealRequestParams.
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));
        modelParamMap.put("temperature",
                parameters.getParameterValueAsDouble("temperature"));
    }

    /**
     * 获取token数，默认prompt长度就是token数
     *
     * @param prompt
     * @return
     */
    protected int countTokens(String prompt)
    {
        // Example: "hello" counts as 5 tokens.
        return prompt.length();
    }

    /**
     * 获取最大上下文token数，默认无限制
     * 
     * @return
     */
    protected int getMaxContextLength()
    {
        return Integer.MAX_VALUE;
    }
}
