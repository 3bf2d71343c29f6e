// Stand-in for the maker's DataType: only the members this project calls.
package org.gardavan.base.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A column or feature type: a type name (such as Long), the Java class its values have and, for
 * container types such as Array, the types of its elements. Two types are equal when their names
 * and element types are equal.
 */
public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final DataTypeName name;
    protected final Class<?> javaClass;
    protected final DataType[] parameterizedTypes;

    public DataType(DataTypeName name, Class<?> javaClass, DataType... parameterizedTypes) {
        this.name = Objects.requireNonNull(name, "name is null!");
        this.javaClass = Objects.requireNonNull(javaClass, "javaClass is null!");
        this.parameterizedTypes = parameterizedTypes;
    }

    public DataTypeName getName() {
        return name;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    /**
     * The element types, e.g. [Long] for Array[Long]; empty for a plain type.
     */
    public DataType[] getParameterizedTypes() {
        return parameterizedTypes;
    }

    /**
     * The full type text: the name, followed by the element types in square brackets, e.g.
     * "Array[Long]".
     */
    public String getType() {
        if (parameterizedTypes.length == 0) {
            return name.name();
        }
        StringBuilder sb = new StringBuilder(name.name()).append('[');
        for (int i = 0; i < parameterizedTypes.length; i++) {
            sb.append(i > 0 ? "," : "").append(parameterizedTypes[i].getType());
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataType)) {
            return false;
        }
        DataType other = (DataType) obj;
        return name == other.name && Arrays.equals(parameterizedTypes, other.parameterizedTypes);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + Arrays.hashCode(parameterizedTypes);
    }

    @Override
    public String toString() {
        return getType();
    }

    /** The name the type is declared under: the type name, or a struct type's own name. */
    public String getDeclarationName() {
        return name.name();
    }
}
