// Stand-in for the maker's ReflectionUtils: only the members this project calls.
package org.gardavan.lang.util;

import java.lang.reflect.Field;

public abstract class ReflectionUtils {
    /** The field of that name declared by the class or one of its superclasses. */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}
