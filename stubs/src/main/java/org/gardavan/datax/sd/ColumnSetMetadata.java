// Stand-in for the maker's ColumnSetMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

/**
 * The ordered columns of a row set, plus free tags (name to value) that travel with it, such as
 * the watermark the engine stamps on a written row set.
 */
public interface ColumnSetMetadata extends Serializable {
    String getName();

    /** The live list of columns, in row order. */
    List<ColumnMetadata> getColumns();

    int getColumnsCount();

    /** Index of the first column with this name, or -1 if there is none. */
    int getColumnIndex(String columnName);

    void addColumn(ColumnMetadata columnMetadata);

    /** Sets a tag; a null value removes it. */
    void addTag(String name, Object value);

    /** The tag's value, or null if it is not set. */
    Object getTag(String name);

    /** Removes a tag and returns its old value, or null. */
    Object removeTag(String name);

    /** The first column with this name, or null if there is none. */
    ColumnMetadata getColumn(String columnName);

    /** The column at that index. */
    ColumnMetadata getColumn(int index);
}
