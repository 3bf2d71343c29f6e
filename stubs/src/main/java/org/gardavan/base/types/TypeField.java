// Stand-in for the maker's TypeField: only the members this project calls.
package org.gardavan.base.types;

import java.io.Serializable;

/**
 * One named, typed field of a struct type.
 */
public class TypeField implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final String name;
    protected final DataType type;

    public TypeField(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
