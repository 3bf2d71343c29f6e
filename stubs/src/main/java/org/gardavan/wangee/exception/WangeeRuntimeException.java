// Stand-in for the maker's WangeeRuntimeException: only the members this project calls.
package org.gardavan.wangee.exception;

public class WangeeRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WangeeRuntimeException(String message) {
        super(message);
    }

    public WangeeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
