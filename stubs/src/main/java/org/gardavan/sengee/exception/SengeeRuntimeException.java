// Stand-in for the maker's SengeeRuntimeException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Unchecked exception of the engine platform.
 */
public class SengeeRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SengeeRuntimeException(String message) {
        super(message);
    }

    public SengeeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SengeeRuntimeException(Throwable cause) {
        super(cause);
    }
}
