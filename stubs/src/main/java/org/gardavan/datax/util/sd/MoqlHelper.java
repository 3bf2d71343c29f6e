// Stand-in for the maker's MoqlHelper: only the members this project calls.
package org.gardavan.datax.util.sd;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.moql.MoqlException;

public abstract class MoqlHelper {
    protected static final Pattern TABLE = Pattern.compile(
            "(?i)\\b(?:from|join)\\s+([\\w.`\"\\[\\]]+)");

    /**
     * The tables a query names after FROM or JOIN, in order, without quotes. A text that names
     * none is refused.
     */
    public static Set<String> extractTables(String sql) throws MoqlException {
        Set<String> tables = new LinkedHashSet<String>();
        Matcher matcher = TABLE.matcher(sql == null ? "" : sql);
        while (matcher.find()) {
            if (!matcher.group(1).startsWith("(")) {
                tables.add(matcher.group(1).replaceAll("[`\"\\[\\]]", ""));
            }
        }
        if (tables.isEmpty()) {
            throw new MoqlException(String.format("There is no table in '%s'!", sql));
        }
        return tables;
    }
}
