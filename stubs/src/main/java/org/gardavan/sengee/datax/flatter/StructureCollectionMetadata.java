// Stand-in for the maker's StructureCollectionMetadata: only the members this project calls.
package org.gardavan.sengee.datax.flatter;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.types.DataType;

/**
 * The columns taken out of structured records: each a name, a path into the record's entities
 * ("o.address.city": entity "o", then its fields) and a type.
 */
public class StructureCollectionMetadata {
    protected final List<String> names = new ArrayList<String>();
    protected final List<String> paths = new ArrayList<String>();
    protected final List<DataType> types = new ArrayList<DataType>();

    public void addColumn(String name, String path, DataType type) {
        names.add(name);
        paths.add(path);
        types.add(type);
    }

    public List<String> getNames() {
        return names;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<DataType> getTypes() {
        return types;
    }
}
