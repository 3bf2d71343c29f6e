// Stand-in for the maker's PropertyPlaceholder: only the members this project calls.
package org.gardavan.lang.util;

import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Replaces placeholders such as ${name} with values. A placeholder with no value is kept as it
 * is; values are inserted literally (they are not resolved again).
 */
public abstract class PropertyPlaceholder {

    public static final String DEFAULT_PREFIX = "${";
    public static final String DEFAULT_SUFFIX = "}";

    public static String resolvePlaceholders(String text, Properties properties) {
        return resolvePlaceholders(text, properties, DEFAULT_PREFIX, DEFAULT_SUFFIX);
    }

    public static String resolvePlaceholders(String text, Properties properties, String prefix,
            String suffix) {
        return resolve(text, prefix, suffix, name -> {
            if (properties == null) {
                return null;
            }
            String value = properties.getProperty(name);
            if (value == null && properties.get(name) != null) {
                value = String.valueOf(properties.get(name));
            }
            return value;
        });
    }

    public static String resolvePlaceholders(String text, Map<String, String> values) {
        return resolvePlaceholders(text, values, DEFAULT_PREFIX, DEFAULT_SUFFIX);
    }

    public static String resolvePlaceholders(String text, Map<String, String> values,
            String prefix, String suffix) {
        return resolve(text, prefix, suffix, name -> values == null ? null : values.get(name));
    }

    protected static String resolve(String text, String prefix, String suffix,
            Function<String, String> lookup) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        int from = 0;
        while (true) {
            int start = text.indexOf(prefix, from);
            if (start == -1) {
                break;
            }
            int end = text.indexOf(suffix, start + prefix.length());
            if (end == -1) {
                break;
            }
            String name = text.substring(start + prefix.length(), end);
            String value = lookup.apply(name);
            result.append(text, from, start);
            if (value != null) {
                result.append(value);
            } else {
                result.append(text, start, end + suffix.length());
            }
            from = end + suffix.length();
        }
        result.append(text, from, text.length());
        return result.toString();
    }
}
