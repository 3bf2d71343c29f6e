// Stand-in for the maker's VariableUtils: only the members this project calls.
package org.gardavan.sengee.variable;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Context variables in texts: {@code ${name}}.
 */
public abstract class VariableUtils {
    public static final String CONTEXT_VAR_PREFIX = "${";
    public static final String CONTEXT_VAR_SUFFIX = "}";
    protected static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /** Replaces each ${name} whose name is in the map with its value; others stay as they are. */
    public static String replaceContextVariables(String text, Map<String, Object> variables) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String value = variables.containsKey(name) ? String.valueOf(variables.get(name)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
