/*
 * Supplies two row generators that a DataGenerator node in a test graph can name, both built on
 * one column-list helper. Each generator keeps a running counter across generate calls, so ids
 * continue from batch to batch instead of restarting at zero.
 */
package org.gardavan.oyez.control;

import java.util.Arrays;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources for test graphs, named in a DataGenerator node's "generator" parameter. */
public final class TestGenerators {
    private TestGenerators() {
    }

    /**
     * Takes alternating names and types. An odd-length list fails on the missing type with
     * ArrayIndexOutOfBoundsException, and a name that isn't a String or a type that isn't a
     * DataType fails with ClassCastException.
     */
    static ColumnSetMetadata columns(Object... namesAndTypes) {
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
            column.setType((DataType) namesAndTypes[i + 1]);
            metadata.addColumn(column);
        }
        return metadata;
    }

    /** Rows {id, vec: Array<Long> [id, id+1], tags: Array<String> ["t"+id]}. */
    public static class ArrayRows implements DataGenerationOperator.DataGenerator {
        /**
         * There are three columns: a long id and two arrays whose element types are Long and
         * String.
         */
        private final ColumnSetMetadata metadata = columns("id", DataTypeUtils.LONG_TYPE,
                "vec", new DataType(DataTypeName.Array, Object.class, DataTypeUtils.LONG_TYPE),
                "tags", new DataType(DataTypeName.Array, Object.class, DataTypeUtils.STRING_TYPE));
        /**
         * The counter advances with every row written, so calling generate(2) twice gives ids 0, 1
         * and then 2, 3.
         */
        private long count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("arrays", metadata);
            for (int i = 0; i < size; i++, count++) {
                // count is boxed as a Long, so vec holds two Long values and tags holds one
                // string.
                rowSet.addRow(new Object[] {count, Arrays.asList(count, count + 1), Arrays.asList("t" + count)});
            }
            return rowSet;
        }
    }

    /** Rows {col1, col2} where every odd row lacks its col2 cell. */
    public static class RaggedRows implements DataGenerationOperator.DataGenerator {
        private final ColumnSetMetadata metadata = columns("col1", DataTypeUtils.INTEGER_TYPE,
                "col2", DataTypeUtils.STRING_TYPE);
        /**
         * The counter lives across calls here too, so the odd and even pattern carries over
         * between batches.
         */
        private int count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("ragged", metadata);
            for (int i = 0; i < size; i++, count++) {
                // Odd counts get a one-element row. In a batch of 4 those are rows 1 and 3, the
                // two short rows that the error-rule test counts on.
                rowSet.addRow(count % 2 == 0 ? new Object[] {count, "data" + count} : new Object[] {count});
            }
            return rowSet;
        }
    }
}
