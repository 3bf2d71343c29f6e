// Stand-in for the maker's StructType: only the members this project calls.
package org.gardavan.base.types;

import java.util.Map;

/**
 * A map-valued type declared under its own name (such as NODE) with named fields.
 */
public class StructType extends DataType {
    private static final long serialVersionUID = 1L;

    protected final String declarationName;
    protected final TypeField[] fields;

    public StructType(String declarationName, TypeField[] fields) {
        super(DataTypeName.Map, Map.class);
        this.declarationName = declarationName;
        this.fields = fields;
    }

    @Override
    public String getDeclarationName() {
        return declarationName;
    }

    public TypeField[] getFields() {
        return fields;
    }
}
