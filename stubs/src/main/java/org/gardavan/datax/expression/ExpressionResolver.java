// Stand-in for the maker's ExpressionResolver: only the members this project calls.
package org.gardavan.datax.expression;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves ${name} references in an expression against a map of values (such as a row as a map
 * of column name to value).
 */
public abstract class ExpressionResolver {
    protected static final Pattern REFERENCE = Pattern.compile("\\$\\{\\s*([^}]+?)\\s*\\}");

    /**
     * An expression that is exactly one reference, such as "${col1}", gives the referenced value
     * itself (null if the map has no such key). Otherwise each reference whose name is a key of
     * the map is replaced by the value's text (an empty string for null), other references are
     * left as they are, and the resulting string is returned. A null expression gives null.
     */
    public static Object resolveExpression(String expression, Map<String, ?> context) {
        if (expression == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(expression);
        if (matcher.matches()) {
            return context == null ? null : context.get(matcher.group(1));
        }
        matcher.reset();
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            if (context != null && context.containsKey(name)) {
                Object value = context.get(name);
                replacement = value == null ? "" : value.toString();
            } else {
                replacement = matcher.group();
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
