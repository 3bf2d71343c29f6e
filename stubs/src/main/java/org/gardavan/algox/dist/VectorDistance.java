// Stand-in for the maker's VectorDistance: only the members this project calls.
package org.gardavan.algox.dist;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A distance between two sets of objects, given as arrays or collections (repeated elements count
 * once).
 */
public abstract class VectorDistance {
    public double distance(Object a, Object b) {
        Set<Object> x = toSet(a);
        Set<Object> y = toSet(b);
        Set<Object> common = new LinkedHashSet<Object>(x);
        common.retainAll(y);
        return distance(x.size(), y.size(), common.size());
    }

    /**
     * From the sizes of the two sets and of their intersection.
     */
    protected abstract double distance(int a, int b, int common);

    protected static Set<Object> toSet(Object value) {
        if (value instanceof Collection) {
            return new LinkedHashSet<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            Set<Object> set = new LinkedHashSet<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                set.add(java.lang.reflect.Array.get(value, i));
            }
            return set;
        }
        throw new IllegalArgumentException(String.format("'%s' is not an array!", value));
    }
}
