// Stand-in for the maker's GetBytesException: only the members this project calls.
package org.gardavan.txtx.stream;

/**
 * A stream's bytes could not be read.
 */
public class GetBytesException extends Exception {
    private static final long serialVersionUID = 1L;

    public GetBytesException(String message, Throwable cause) {
        super(message, cause);
    }
}
