// Stand-in for the maker's SengeeException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Checked exception of the engine platform. The code-and-params forms carry an exception code with
 * its arguments; the message is the code followed by the arguments.
 */
public class SengeeException extends Exception {
    private static final long serialVersionUID = 1L;

    protected String exceptionCode;
    protected String[] exceptionParams;

    public SengeeException(String message) {
        super(message);
    }

    public SengeeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SengeeException(Throwable cause) {
        super(cause);
    }

    public SengeeException(String exceptionCode, String[] exceptionParams) {
        super(formatCode(exceptionCode, exceptionParams));
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    public SengeeException(String exceptionCode, String[] exceptionParams,
            Throwable cause) {
        super(formatCode(exceptionCode, exceptionParams), cause);
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String[] getExceptionParams() {
        return exceptionParams;
    }

    static String formatCode(String code, String[] params) {
        StringBuilder sb = new StringBuilder(String.valueOf(code));
        if (params != null) {
            for (String param : params) {
                sb.append(' ').append(param);
            }
        }
        return sb.toString();
    }
}
