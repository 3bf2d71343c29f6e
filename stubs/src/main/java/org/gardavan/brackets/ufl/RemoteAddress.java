// Stand-in helper for the maker's remote brokers (SFTP, FTP): only what they need.
package org.gardavan.brackets.ufl;

import java.util.Map;

/**
 * The server of a remote broker URL ("sftp://host:port") and the account in its settings'
 * properties "username" and "password".
 */
public class RemoteAddress {
    public final String host;
    public final int port;
    public final String username;
    public final String password;

    public RemoteAddress(String url, int defaultPort, Map<String, String> propParams) {
        int i = url.indexOf("://");
        String authority = url.substring(i + 3).replaceAll("/.*", "");
        int colon = authority.lastIndexOf(':');
        this.host = colon < 0 ? authority : authority.substring(0, colon);
        this.port = colon < 0 ? defaultPort : Integer.parseInt(authority.substring(colon + 1));
        this.username = propParams.get("username");
        this.password = propParams.get("password");
        if (host.isEmpty() || username == null || username.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "The settings of '%s' need a host in the URL and a parameter 'username'!", url));
        }
    }

    /**
     * The server path of a broker path: the base directory followed by the path.
     */
    public static String join(String rootPath, String path) {
        String root = rootPath == null || rootPath.isEmpty() ? "/" : rootPath;
        String p = path == null ? "" : path.replace('\\', '/');
        String joined = (root.endsWith("/") ? root : root + "/") + (p.startsWith("/") ? p.substring(1) : p);
        return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
    }
}
