// Stand-in for the maker's DataType: only the members this project calls.
package org.gardavan.base.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * A column or feature type: a type name (such as "Long") and the Java class its values have.
 * Two types are equal when their names are equal.
 */
public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final String name;
    protected final Class<?> javaClass;

    public DataType(String name, Class<?> javaClass) {
        this.name = Objects.requireNonNull(name, "name is null!");
        this.javaClass = Objects.requireNonNull(javaClass, "javaClass is null!");
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataType)) {
            return false;
        }
        return name.equals(((DataType) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
