// Stand-in for the maker's ResponseSettings: only the members this project calls.
package org.gardavan.geefen.target;

import org.gardavan.geefen.HttpDataType;

/**
 * The charset a text answer is read in when it names none, and whether it is kept as text.
 */
public class ResponseSettings {
    protected String charset = "utf-8";
    protected HttpDataType dataType = HttpDataType.HTML;

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public HttpDataType getDataType() {
        return dataType;
    }

    public void setDataType(HttpDataType dataType) {
        this.dataType = dataType;
    }
}
