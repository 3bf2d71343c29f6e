// Stand-in for the maker's OperationInterruptionException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Thrown when an operator gives up on a row error and interrupts the run; the engine ends the run
 * in FAILURE without logging it as an error.
 */
public class OperationInterruptionException extends OperationRuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationInterruptionException(String message) {
        super(message);
    }

    public OperationInterruptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationInterruptionException(Throwable cause) {
        super(cause);
    }
}
