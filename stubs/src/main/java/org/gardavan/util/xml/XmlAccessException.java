// Stand-in for the maker's XmlAccessException: only the members this project calls.
package org.gardavan.util.xml;

public class XmlAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlAccessException(String message) {
        super(message);
    }

    public XmlAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlAccessException(Throwable cause) {
        super(cause);
    }
}
