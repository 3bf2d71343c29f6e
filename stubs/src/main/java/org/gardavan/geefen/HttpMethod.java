// Stand-in for the maker's HttpMethod: only the members this project calls.
package org.gardavan.geefen;

public enum HttpMethod {
    GET, POST
}
