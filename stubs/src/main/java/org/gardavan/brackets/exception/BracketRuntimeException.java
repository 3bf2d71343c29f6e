// Stand-in for the maker's BracketRuntimeException: only the members this project calls.
package org.gardavan.brackets.exception;

public class BracketRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BracketRuntimeException(Throwable cause) {
        super(cause);
    }
}
