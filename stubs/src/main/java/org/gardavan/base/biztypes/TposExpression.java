// Stand-in for the maker's TposExpression: only the members this project calls.
package org.gardavan.base.biztypes;

import java.util.Date;

/**
 * Time position expressions: an amount and a unit, "d" (days), "h", "m" (minutes), "s" or "ms".
 */
public abstract class TposExpression {
    private static final long[] UNITS = { 86400000L, 3600000L, 60000L, 1000L, 1L };
    private static final String[] NAMES = { "d", "h", "m", "s", "ms" };

    /**
     * The time from b to a in the largest unit that measures it exactly, such as "1d" or "90m"
     * ("-1d" when a is earlier).
     */
    public static String distance(Date a, Date b) {
        long millis = a.getTime() - b.getTime();
        for (int i = 0; i < UNITS.length; i++) {
            if (millis % UNITS[i] == 0) {
                return (millis / UNITS[i]) + NAMES[i];
            }
        }
        return millis + "ms";
    }
}
