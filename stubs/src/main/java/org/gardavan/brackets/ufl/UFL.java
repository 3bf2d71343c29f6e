// Stand-in for the maker's UFL: only the members this project calls.
package org.gardavan.brackets.ufl;

/**
 * A uniform file locator: the broker URL ("scheme://name") followed by the file's absolute path,
 * such as "lfs://data/in/a.txt" (broker URL "lfs://data", path "/in/a.txt").
 */
public class UFL {
    protected final String brokerUrl;
    protected final String path;

    /**
     * Parses a full locator; a locator without a path names the broker's root "/".
     */
    public UFL(String ufl) {
        int scheme = ufl == null ? -1 : ufl.indexOf("://");
        if (scheme <= 0) {
            throw new IllegalArgumentException(String.format("Invalid UFL '%s'!", ufl));
        }
        int slash = ufl.indexOf('/', scheme + 3);
        this.brokerUrl = slash < 0 ? ufl : ufl.substring(0, slash);
        this.path = slash < 0 ? "/" : ufl.substring(slash);
    }

    public UFL(String brokerUrl, String path) {
        this.brokerUrl = brokerUrl;
        String p = path == null ? "" : path.replace('\\', '/');
        this.path = p.startsWith("/") ? p : "/" + p;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public String getPath() {
        return path;
    }

    public String getUfl() {
        return brokerUrl + path;
    }

    @Override
    public String toString() {
        return getUfl();
    }
}
