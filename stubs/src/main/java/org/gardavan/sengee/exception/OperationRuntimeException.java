// Stand-in for the maker's OperationRuntimeException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Unchecked failure raised by an operator while it runs.
 */
public class OperationRuntimeException extends SengeeRuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationRuntimeException(String message) {
        super(message);
    }

    public OperationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationRuntimeException(Throwable cause) {
        super(cause);
    }
}
