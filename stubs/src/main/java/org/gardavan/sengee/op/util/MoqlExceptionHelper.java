// Stand-in for the maker's MoqlExceptionHelper: only the members this project calls.
package org.gardavan.sengee.op.util;

public abstract class MoqlExceptionHelper {
    /** The first single-quoted text of a MOQL error message, else the whole message. */
    public static String extractOperand(String message) {
        if (message == null) {
            return null;
        }
        int start = message.indexOf('\'');
        int end = start < 0 ? -1 : message.indexOf('\'', start + 1);
        return end < 0 ? message : message.substring(start + 1, end);
    }
}
