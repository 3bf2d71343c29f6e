// Stand-in for the maker's VariableUtils: only the members this project calls.
package org.gardavan.sengee.variable;

import java.util.Map;

/**
 * Context variables in texts: {@code #{name}}.
 */
public abstract class VariableUtils {
    public static final String CONTEXT_VAR_PREFIX = "#{";
    public static final String CONTEXT_VAR_SUFFIX = "}";

    /**
     * Replaces each #{name} with its value in the map (String.valueOf); a name the map lacks
     * throws IllegalArgumentException.
     */
    public static String replaceContextVariables(String text, Map<String, Object> variables) {
        StringBuilder sbud = new StringBuilder();
        int from = 0;
        int start;
        while ((start = text.indexOf(CONTEXT_VAR_PREFIX, from)) != -1) {
            int end = text.indexOf(CONTEXT_VAR_SUFFIX, start + CONTEXT_VAR_PREFIX.length());
            if (end == -1) {
                break;
            }
            String name = text.substring(start + CONTEXT_VAR_PREFIX.length(), end).trim();
            if (!variables.containsKey(name)) {
                throw new IllegalArgumentException(String.format("There is no context variable '%s'!", name));
            }
            sbud.append(text, from, start).append(String.valueOf(variables.get(name)));
            from = end + CONTEXT_VAR_SUFFIX.length();
        }
        sbud.append(text.substring(from));
        return sbud.toString();
    }
}
