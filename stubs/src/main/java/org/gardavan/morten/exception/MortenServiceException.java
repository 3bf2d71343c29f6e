// Stand-in for the maker's MortenServiceException: only the members this project calls.
package org.gardavan.morten.exception;

public class MortenServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MortenServiceException(String message) {
        super(message);
    }

    public MortenServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
