// Stand-in for the maker's StringTranslator: only the members this project calls.
package org.gardavan.lang.util;

/**
 * Escaping of special characters with a backslash.
 */
public abstract class StringTranslator {
    /**
     * Puts a backslash before each backslash and each of the given characters ('\0' stands for
     * none): escapeEncode("say \"hi\"", {'"','"'}) gives "say \\\"hi\\\"".
     */
    public static String escapeEncode(String text, char[] chars) {
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || (c != 0 && indexOf(chars, c) >= 0)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    protected static int indexOf(char[] chars, char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
