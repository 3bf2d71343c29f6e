// Stand-in for the maker's StringSpliter: only the members this project calls.
package org.gardavan.lang.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splitting of delimited lines.
 */
public abstract class StringSpliter {
    /**
     * Splits the line at each separator outside an enclosure. The enclosure characters ('\0' for
     * none) are dropped, and inside an enclosure a backslash escapes the next character, as
     * StringTranslator.escapeEncode writes it: a,"b,c",d gives [a, b,c, d].
     */
    public static Collection<String> purlyEnclosureSplit(String line, char separator,
            char bEnclosure, char eEnclosure) {
        List<String> segs = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean enclosed = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (enclosed) {
                if (c == '\\' && i + 1 < line.length()) {
                    sb.append(line.charAt(++i));
                } else if (c == eEnclosure) {
                    enclosed = false;
                } else {
                    sb.append(c);
                }
            } else if (c == separator) {
                segs.add(sb.toString());
                sb.setLength(0);
            } else if (bEnclosure != 0 && c == bEnclosure) {
                enclosed = true;
            } else {
                sb.append(c);
            }
        }
        segs.add(sb.toString());
        return segs;
    }
}
