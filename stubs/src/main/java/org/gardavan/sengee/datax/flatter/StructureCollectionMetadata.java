// Stand-in for the maker's StructureCollectionMetadata: only the members this project calls.
package org.gardavan.sengee.datax.flatter;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.types.DataType;

/**
 * How a structured document becomes rows: the path of the collection whose elements are the rows
 * ("o.people"; a value that is no list gives one row), and for each column its name, its path in
 * the element ("name", "address.city", "tags[0]"; "/o.title" from the document root) and its type.
 */
public class StructureCollectionMetadata {
    protected String collectionPath = "o";
    protected List<Column> columns = new ArrayList<Column>();

    public String getCollectionPath() {
        return collectionPath;
    }

    public void setCollectionPath(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(String name, String path, DataType type) {
        columns.add(new Column(name, path, type));
    }

    public static class Column {
        public final String name;
        public final String path;
        public final DataType type;

        public Column(String name, String path, DataType type) {
            this.name = name;
            this.path = path;
            this.type = type;
        }
    }
}
