/*
 * Base for operators that turn a prompt row into generated text by posting to a web model service.
 * preDealRequestParams first checks the prompt in column 0 against a token limit and returns a
 * copy of the shared model parameters with the prompt added. request then sends the built HTTP
 * request up to iterTimes times and hands each response to the subclass for bank-slip reporting
 * and text extraction. It adds one output row per extracted text and writes all rows for the input
 * at once, with the input port's watermark. presetAttributes sets iterTimes and temperature, which
 * later calls read.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import java.io.IOException;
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
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebTextGenerator extends AbstractMooWeb {
    /**
     * Number of times the same request is sent per input row; presetAttributes raises configured
     * values below 1 to 1.
     */
    protected int iterTimes = 1;

    public WebTextGenerator(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata,
                           Object[] objects,
                           Map<String, Object> requestParams) {
        // Rows from every iteration collect here and are written once after the loop, so an
        // exception mid-loop writes nothing for this input.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createTextGenOutputMetadata());
        Object response;

        // Column 0 of the input row is the prompt; a value there that is not a String fails with
        // ClassCastException.
        String prompt = (String) objects[0];
        // The engine's termination flag is checked before each repeat, so a stop ends the loop
        // early but still writes the rows gathered so far. With iterTimes 3 and two texts per
        // response, a full run yields 6 rows.
        for (int t = 0; t < iterTimes && !getEngineContext().isTermination(); ++t) {
            try {
                // The same HttpUriRequest object is sent again on every iteration.
                response = doRequest(requestUrl, httpUriRequest);
                reportBankSlip(response);
                List<String> texts = extractTexts(response);
                for (String text : texts) {
                    outSet.addRow(toRow(prompt, text, requestParams));
                }
            } catch (IOException e) {
                // IO failures are rethrown unchecked, so rows gathered in earlier iterations are
                // not written.
                throw new SengeeRuntimeException(e);
            }
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row,
                                                       Map<String, Object> requestParams) {
        String prompt = (String) row[0];
        int tokens = countTokens(prompt);
        // With the defaults, countTokens is the character count and the limit is
        // Integer.MAX_VALUE, so this check only takes effect when a subclass overrides one of
        // them. For example, a 5000-character prompt against an overridden limit of 4096 throws.
        if (tokens > getMaxContextLength()) {
            throw new OperationRuntimeException(String.format(
                    "The prompt tokens are %d, more than %d tokens!",
                    tokens,
                    getMaxContextLength()));
        }

        // Passes the token count already computed to the overload, so subclasses can use it
        // without counting again.
        return preDealRequestParams(prompt, tokens, requestParams);
    }

    protected Map<String, Object> preDealRequestParams(String prompt,
                                                       int tokens,
                                                       Map<String, Object> requestParams) {
        // Copies the shared map so the per-row prompt is never stored in requestParams, which
        // later rows reuse.
        Map<String, Object> params = new HashMap<String, Object>(requestParams);
        params.put("prompt", prompt);

        return params;
    }

    protected abstract void reportBankSlip(Object response);

    protected abstract List<String> extractTexts(Object response);

    /**
     * Output row layout: prompt, generated text, and the parameter map used for the request.
     */
    protected Object[] toRow(String prompt, String text, Map<String, Object> requestParams) {
        Object[] row = new Object[3];
        row[0] = prompt;
        row[1] = text;
        row[2] = requestParams;
        return row;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // A missing iterTimes defaults to 1; zero or negative values are forced to 1 so that at
        // least one request is made.
        iterTimes = parameters.getParameterValueAsInt("iterTimes", 1);
        if (iterTimes < 1)
            iterTimes = 1;
        // Temperature goes into the shared model parameter map, which preDealRequestParams copies
        // for each row.
        modelParamMap.put("temperature", parameters.getParameterValueAsDouble("temperature"));
    }

    /**
     * The default token estimate is the character count, so "hello" counts as 5; a null prompt
     * throws NullPointerException.
     */
    protected int countTokens(String prompt) {
        return prompt.length();
    }

    protected int getMaxContextLength() {
        return Integer.MAX_VALUE;
    }
}
