// Stand-in for the maker's HttpDataType: only the members this project calls.
package org.gardavan.geefen;

/**
 * How a response body is kept: HTML as text (Page.getRawText), BINARY as bytes (Page.getRawData).
 */
public enum HttpDataType {
    HTML, BINARY
}
