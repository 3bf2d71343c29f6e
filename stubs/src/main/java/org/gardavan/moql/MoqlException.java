// Stand-in for the maker's MoqlException: only the members this project calls.
package org.gardavan.moql;

/**
 * Raised when a MOQL text (such as a filter condition) can't be compiled.
 */
public class MoqlException extends Exception {
    private static final long serialVersionUID = 1L;

    public MoqlException(String message) {
        super(message);
    }

    public MoqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public MoqlException(Throwable cause) {
        super(cause);
    }
}
