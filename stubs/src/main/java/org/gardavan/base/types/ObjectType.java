// Stand-in for the maker's ObjectType: only the members this project calls.
package org.gardavan.base.types;

/**
 * The type of a column that holds Java objects of one declared class (such as a RealVector).
 */
public class ObjectType extends DataType {
    private static final long serialVersionUID = 1L;

    protected final String declarationName;

    public ObjectType(Class<?> declaration) {
        super(DataTypeName.Object, declaration);
        this.declarationName = declaration.getName();
    }

    public String getDeclarationName() {
        return declarationName;
    }
}
