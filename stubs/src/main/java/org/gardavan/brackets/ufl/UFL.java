// Stand-in for the maker's UFL: only the members this project calls.
package org.gardavan.brackets.ufl;

/**
 * A uniform file locator "scheme://name/path": the broker URL ("lfs://data") and the path of the
 * file under that broker ("/dir/a.csv"). A text without "://" is a path with no broker URL.
 */
public class UFL {
    protected String brokerUrl;
    protected String path;

    public UFL(String ufl) {
        int i = ufl.indexOf("://");
        if (i < 0) {
            brokerUrl = null;
            path = ufl;
            return;
        }
        int j = ufl.indexOf('/', i + 3);
        brokerUrl = j < 0 ? ufl : ufl.substring(0, j);
        path = j < 0 ? "/" : ufl.substring(j);
    }

    public UFL(String brokerUrl, String path) {
        this.brokerUrl = brokerUrl;
        this.path = path.startsWith("/") ? path : "/" + path;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public String getPath() {
        return path;
    }

    public String getUfl() {
        return brokerUrl == null ? path : brokerUrl + path;
    }

    @Override
    public String toString() {
        return getUfl();
    }
}
