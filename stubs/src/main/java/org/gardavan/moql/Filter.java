// Stand-in for the maker's Filter: only the members this project calls.
package org.gardavan.moql;

import java.io.Serializable;

/**
 * A compiled condition over the columns of a row.
 */
public interface Filter extends Serializable {
    /**
     * Binds the column names the condition refers to to positions in the rows passed to
     * isMatch: columnNames[i] is the name of row[i].
     */
    void bind(String[] columnNames);

    /**
     * Whether the row, whose values are in the order given to bind, meets the condition. A
     * condition naming a column that is not bound throws IllegalStateException.
     */
    boolean isMatch(Object[] row);

    /**
     * Whether the entities meet the condition: each name in it is looked up with
     * EntityMap.getEntity (no binding needed); a name that is not there is null.
     */
    boolean isMatch(EntityMap entityMap);
}
