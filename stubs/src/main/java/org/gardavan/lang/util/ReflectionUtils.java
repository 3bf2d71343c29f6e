// Stand-in for the maker's ReflectionUtils: only the members this project calls.
package org.gardavan.lang.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public abstract class ReflectionUtils {
    /**
     * The field declared by the class or the nearest of its superclasses; null when none has it.
     */
    public static Field getField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
