// Stand-in for the maker's ConnectionException: only the members this project calls.
package org.gardavan.yee.exception;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
