// Stand-in for the maker's FlowxException: only the members this project calls.
package org.gardavan.flowx.exception;

/**
 * A flow graph could not be read or built.
 */
public class FlowxException extends Exception {
    private static final long serialVersionUID = 1L;

    public FlowxException(String message) {
        super(message);
    }

    public FlowxException(String message, Throwable cause) {
        super(message, cause);
    }
}
