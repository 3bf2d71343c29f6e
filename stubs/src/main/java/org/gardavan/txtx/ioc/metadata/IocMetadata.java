// Stand-in for the maker's IocMetadata: only the members this project calls.
package org.gardavan.txtx.ioc.metadata;

/** An indicator of compromise found in a text: its kind, its text and where it starts. */
public class IocMetadata {
    /** The kinds of indicators. */
    public enum IocType {
        URL, EMAIL, IPV4, SHA256, SHA1, MD5, DOMAIN
    }

    protected final IocType iocType;
    protected final String value;
    protected final int start;

    public IocMetadata(IocType iocType, String value, int start) {
        this.iocType = iocType;
        this.value = value;
        this.start = start;
    }

    public IocType getIocType() {
        return iocType;
    }

    public String getValue() {
        return value;
    }

    public int getStart() {
        return start;
    }
}
