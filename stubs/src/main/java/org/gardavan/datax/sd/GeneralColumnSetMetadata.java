// Stand-in for the maker's GeneralColumnSetMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column set metadata held in a list of columns and a map of tags.
 */
public class GeneralColumnSetMetadata implements ColumnSetMetadata {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    protected final Map<String, Object> tags = new LinkedHashMap<String, Object>();

    public GeneralColumnSetMetadata(String name) {
        this.name = name;
    }

    /**
     * Copies the name, the columns (General column metadata are copied one by one, so a change to
     * a copied column does not reach the source) and the tags of another column set.
     */
    public GeneralColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        this.name = columnSetMetadata.getName();
        for (ColumnMetadata column : columnSetMetadata.getColumns()) {
            if (column instanceof GeneralColumnMetadata) {
                GeneralColumnMetadata copy = new GeneralColumnMetadata(column.getName());
                copy.setType(column.getType());
                copy.setScale(column.getScale());
                columns.add(copy);
            } else {
                columns.add(column);
            }
        }
        if (columnSetMetadata instanceof GeneralColumnSetMetadata) {
            GeneralColumnSetMetadata source = (GeneralColumnSetMetadata) columnSetMetadata;
            synchronized (source.tags) {
                tags.putAll(source.tags);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    /** The column at that index; an index out of range throws IndexOutOfBoundsException. */
    public ColumnMetadata getColumn(int index) {
        return columns.get(index);
    }

    @Override
    public int getColumnsCount() {
        return columns.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName() != null && columns.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addColumn(ColumnMetadata columnMetadata) {
        columns.add(columnMetadata);
    }

    @Override
    public void addTag(String name, Object value) {
        synchronized (tags) {
            if (value == null) {
                tags.remove(name);
            } else {
                tags.put(name, value);
            }
        }
    }

    @Override
    public Object getTag(String name) {
        synchronized (tags) {
            return tags.get(name);
        }
    }

    @Override
    public Object removeTag(String name) {
        synchronized (tags) {
            return tags.remove(name);
        }
    }

    @Override
    public String toString() {
        return name + columns;
    }

    @Override
    public ColumnMetadata getColumn(String columnName) {
        int index = getColumnIndex(columnName);
        return index < 0 ? null : columns.get(index);
    }
}
