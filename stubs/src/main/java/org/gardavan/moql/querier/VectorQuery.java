// Stand-in helper of the maker's vector queriers: the query form they take.
package org.gardavan.moql.querier;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.moql.MoqlException;

/**
 * A query of a vector collection:
 * {@code SELECT cols|* FROM collection [WHERE filter] [ORDER BY vectorField <-> '[v1,v2,...]'] [LIMIT n]}.
 * With the ORDER BY the rows are the n nearest to the vector (a search), else those that the filter
 * (in the database's own filter syntax) selects.
 */
public class VectorQuery {
    protected static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+([\\w.]+)"
            + "(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(\\w+)\\s*<->\\s*'([^']*)')?(?:\\s+limit\\s+(\\d+))?\\s*;?\\s*");

    public final List<String> columns = new ArrayList<String>();
    public final String collection;
    public final String filter;
    public final String vectorField;
    public final List<Float> vector;
    public final int limit;

    public VectorQuery(String sql) throws MoqlException {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new MoqlException(String.format("Invalid vector query '%s'!", sql));
        }
        if (!m.group(1).trim().equals("*")) {
            for (String column : m.group(1).split(",")) {
                columns.add(column.trim());
            }
        }
        collection = m.group(2);
        filter = m.group(3);
        vectorField = m.group(4);
        vector = vectorField == null ? null : parseVector(m.group(5));
        limit = m.group(6) == null ? -1 : Integer.parseInt(m.group(6));
    }

    public static List<Float> parseVector(String text) {
        List<Float> vector = new ArrayList<Float>();
        for (String item : text.replaceAll("[\\[\\]\\s]", "").split(",")) {
            vector.add(Float.valueOf(item));
        }
        return vector;
    }
}
