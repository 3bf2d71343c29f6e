// Stand-in for the maker's InterruptReadingException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Thrown by a data listener to stop a file loader before its end (the engine is terminating).
 */
public class InterruptReadingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InterruptReadingException(String message) {
        super(message);
    }
}
