// Stand-in for the maker's MoqlExceptionHelper: only the members this project calls.
package org.gardavan.sengee.op.util;

/**
 * Reads MOQL error messages.
 */
public abstract class MoqlExceptionHelper {
    /**
     * The operand a message names in single quotes ("Invalid path 'a..b'!" gives "a..b"), else
     * the whole message.
     */
    public static String extractOperand(String message) {
        if (message == null) {
            return null;
        }
        int b = message.indexOf('\'');
        int e = message.lastIndexOf('\'');
        return b >= 0 && e > b ? message.substring(b + 1, e) : message;
    }
}
