// Stand-in for jep's JepException: a Python error or a failure of the interpreter.
package jep;

public class JepException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JepException(String message) {
        super(message);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
