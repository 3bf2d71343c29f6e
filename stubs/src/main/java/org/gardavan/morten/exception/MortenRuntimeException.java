// Stand-in for the maker's MortenRuntimeException: only the members this project calls.
package org.gardavan.morten.exception;

public class MortenRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MortenRuntimeException(String message) {
        super(message);
    }

    public MortenRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
