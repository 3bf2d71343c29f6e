// Stand-in for the maker's HttpActionDescriptor: only the members this project calls.
package org.gardavan.sengee.op.action.http;

/**
 * HttpAction's parameters: the request's URL and its method (GET, POST, ...).
 */
public abstract class HttpActionDescriptor {
    public static final String PARAM_URL = "url";
    public static final String PARAM_METHOD = "method";
}
