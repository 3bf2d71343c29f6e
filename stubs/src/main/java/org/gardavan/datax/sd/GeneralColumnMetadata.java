// Stand-in for the maker's GeneralColumnMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import org.gardavan.base.types.DataType;

/**
 * Plain column metadata bean.
 */
public class GeneralColumnMetadata implements ColumnMetadata {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected DataType type;

    public GeneralColumnMetadata() {
    }

    public GeneralColumnMetadata(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public void setType(DataType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }

    protected java.util.Map<String, Object> tags = new java.util.LinkedHashMap<String, Object>();

    @Override
    public void addTag(String name, Object value) {
        tags.put(name, value);
    }

    @Override
    public Object getTag(String name) {
        return tags.get(name);
    }

    protected int scale = -1;

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public void setScale(int scale) {
        this.scale = scale;
    }
}
