// Stand-in for the maker's DuplicatedResourceException: only the members this project calls.
package org.gardavan.base.io;

public class DuplicatedResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicatedResourceException(String message) {
        super(message);
    }
}
