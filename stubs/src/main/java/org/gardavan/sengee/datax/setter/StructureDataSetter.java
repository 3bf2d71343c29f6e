// Stand-in for the maker's StructureDataSetter: only the members this project calls.
package org.gardavan.sengee.datax.setter;

/**
 * Builds one structure object from fields named by dotted paths under the structure's name:
 * "o.name", "o.address.city" (the first segment, the structure's name, is dropped).
 */
public abstract class StructureDataSetter {
    public void setField(String name, Object value) {
        int dot = name.indexOf('.');
        String[] path = (dot < 0 ? name : name.substring(dot + 1)).split("\\.");
        setField(path, value);
    }

    protected abstract void setField(String[] path, Object value);

    public abstract Object getStructureObject();

    /**
     * Starts a new, empty object.
     */
    public abstract void reset();
}
