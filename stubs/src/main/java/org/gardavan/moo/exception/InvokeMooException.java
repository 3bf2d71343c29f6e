// Stand-in for the maker's InvokeMooException: only the members this project calls.
package org.gardavan.moo.exception;

/**
 * A model service answered with an error.
 */
public class InvokeMooException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvokeMooException(String message) {
        super(message);
    }
}
