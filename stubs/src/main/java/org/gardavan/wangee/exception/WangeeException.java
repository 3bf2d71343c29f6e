// Stand-in for the maker's WangeeException: only the members this project calls.
package org.gardavan.wangee.exception;

public class WangeeException extends Exception {

    private static final long serialVersionUID = 1L;

    public WangeeException(String message) {
        super(message);
    }

    public WangeeException(String message, Throwable cause) {
        super(message, cause);
    }
}
