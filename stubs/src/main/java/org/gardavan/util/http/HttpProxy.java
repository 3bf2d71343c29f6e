// Stand-in for the maker's HttpProxy: only the members this project calls.
package org.gardavan.util.http;

/**
 * An HTTP proxy: address, port, protocol and optional user and password.
 */
public class HttpProxy {
    protected String address;
    protected Integer port;
    protected String protocol;
    protected String user;
    protected String password;

    public HttpProxy(String address, Integer port, String protocol, String user, String password) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.user = user;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
