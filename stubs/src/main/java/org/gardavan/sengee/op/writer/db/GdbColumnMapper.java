// Stand-in for the maker's GdbColumnMapper: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One graph element a row is written as: its role (Node, StartNode, EndNode or Relationship), its
 * label (a relationship's type) and its properties, each taken from an input column.
 */
public class GdbColumnMapper {
    protected final String type;
    protected final String label;
    protected final Map<String, String> propertyColumns;
    protected int[] indexes;

    public GdbColumnMapper(String type, String label, Map<String, String> propertyColumns) {
        this.type = type;
        this.label = label;
        this.propertyColumns = propertyColumns;
    }

    public String getType() {
        return type;
    }

    /** Finds each property's input column among the names; a missing one is refused. */
    public void bind(List<String> columnNames) {
        indexes = new int[propertyColumns.size()];
        int i = 0;
        for (String column : propertyColumns.values()) {
            indexes[i] = columnNames.indexOf(column);
            if (indexes[i++] < 0) {
                throw new IllegalArgumentException(String.format(
                        "There is no column '%s' in the input %s!", column, columnNames));
            }
        }
    }

    public boolean isBinded() {
        return indexes != null;
    }

    /** {type, label, properties (name to the row's value)}. */
    public Object calc(Object[] row) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        int i = 0;
        for (String property : propertyColumns.keySet()) {
            properties.put(property, row[indexes[i++]]);
        }
        return new Object[] {type, label, properties};
    }
}
