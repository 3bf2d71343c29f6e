// Stand-in for the maker's Page: only the members this project calls.
package org.gardavan.geefen.target;

/**
 * A downloaded page: its text (HTML targets) or bytes (binary targets), mime type, charset and
 * file name.
 */
public class Page {
    protected String url;
    protected String rawText;
    protected byte[] rawData;
    protected String mimeType;
    protected String charset;
    protected String fileName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
