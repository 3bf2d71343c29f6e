// Stand-in for the maker's ColumnMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;

import org.gardavan.base.types.DataType;

/**
 * One column of a row set: its name and data type.
 */
public interface ColumnMetadata extends Serializable {
    String getName();

    void setName(String name);

    DataType getType();

    void setType(DataType type);

    /** Sets a free tag of the column (such as its data index or format). */
    void addTag(String name, Object value);

    /** The tag's value, or null if it is not set. */
    Object getTag(String name);

    /**
     * The number of elements of a vector column; -1 when it is not set.
     */
    int getScale();

    void setScale(int scale);
}
