/*
 * Sends one HTTP request as a flow operator, with no input or output ports. presetAttributes reads
 * the URL and method from the group parameters. innerOperate builds the request and passes it to
 * doRequest, which opens a client, logs the response under the operator's alias and closes
 * everything.
 */
package org.gardavan.oyez.op.action.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.action.http.HttpActionDescriptor;
import org.gardavan.util.http.HttpClientHelper;

@OpDefiner(name = "HttpAction", type = "Action", version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {}, parameters = "<parameters></parameters>", compoxes = {})
public class HttpAction extends AbstractOyezOperator {

    protected String url;
    protected String method;
    protected boolean finished = false;

    public HttpAction(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        this.url = groupParameter.getParameterValue(HttpActionDescriptor.PARAM_URL);
        this.method = groupParameter.getParameterValue(HttpActionDescriptor.PARAM_METHOD);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected boolean isReady() {
        // The operator stays ready only until its first attempt, whether that attempt succeeds or
        // fails.
        return !finished;
    }

    @Override
    protected void innerOperate() {

        try {
            // RequestBuilder.create takes the method name as configured, e.g. "GET", so
            // presetAttributes must have set method and url before this runs.
            doRequest(RequestBuilder.create(method).setUri(url).build());
        } catch (IOException e) {
            // innerOperate declares no checked exceptions, so the IOException is wrapped.
            throw new RuntimeException(e);
        } finally {
            // Set even when the request throws, so a failed request is never retried.
            this.finished = true;
        }
    }

    protected void doRequest(HttpUriRequest httpUriRequest) throws IOException {
        CloseableHttpClient httpClient = HttpClientHelper.generateClient();
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            // Logs the response's toString rather than its body.
            getEngineContext().log(this.alias, Level.INFO, httpResponse.toString(), null);
        } finally {
            // httpResponse is still null if execute threw, and then only the client is closed.
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpResponse.close();
            }
            // A fresh client is generated for every call and closed here.
            httpClient.close();
        }
    }
}
