// Stand-in for jep's Interpreter (its native library can't be had here): only the members this project calls.
package jep;

/**
 * A Python interpreter: exec runs code, set binds a Java value to a Python name.
 */
public interface Interpreter extends AutoCloseable {
    void exec(String code) throws JepException;

    void set(String name, Object value) throws JepException;

    @Override
    void close() throws JepException;
}
