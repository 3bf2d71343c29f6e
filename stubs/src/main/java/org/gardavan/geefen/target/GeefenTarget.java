// Stand-in for the maker's GeefenTarget: only the members this project calls.
package org.gardavan.geefen.target;

/**
 * What to download (the request) and how to keep the answer (the response settings).
 */
public class GeefenTarget {
    protected RequestSettings requestSettings;
    protected ResponseSettings responseSettings;

    public RequestSettings getRequestSettings() {
        return requestSettings;
    }

    public void setRequestSettings(RequestSettings requestSettings) {
        this.requestSettings = requestSettings;
    }

    public ResponseSettings getResponseSettings() {
        return responseSettings;
    }

    public void setResponseSettings(ResponseSettings responseSettings) {
        this.responseSettings = responseSettings;
    }
}
