// Stand-in for the maker's AttachmentEntry: only the members this project calls.
package org.gardavan.sengee.opa;

/**
 * Named data of a mime type attached to a message.
 */
public class AttachmentEntry {
    protected String name;
    protected String mimeType;
    protected byte[] data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
