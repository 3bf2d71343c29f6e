// Stand-in for the maker's DataConnectionException: only the members this project calls.
package org.gardavan.datax.exception;

/**
 * A data source could not be connected; the cause is the driver's error.
 */
public class DataConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
