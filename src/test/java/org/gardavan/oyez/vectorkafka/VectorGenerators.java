package org.gardavan.oyez.vectorkafka;

import java.util.Arrays;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources for the vector database test graphs, named in a DataGenerator node's "generator" parameter. */
public final class VectorGenerators {
    private VectorGenerators() {
    }

    static GeneralColumnSetMetadata columns(Object... namesAndTypes) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
            column.setType((DataType) namesAndTypes[i + 1]);
            metadata.addColumn(column);
        }
        return metadata;
    }

    /**
     * Rows {id, docId "doc-id", category id % 2, title "item-id", vec [id, 1, 0, 0] as a list, vector
     * the same as a float[]}.
     */
    public static class Items implements DataGenerationOperator.DataGenerator {
        private final GeneralColumnSetMetadata metadata = columns("id", DataTypeUtils.LONG_TYPE, "docId",
                DataTypeUtils.STRING_TYPE, "category", DataTypeUtils.LONG_TYPE, "title", DataTypeUtils.STRING_TYPE,
                "vec", new DataType(DataTypeName.Array, Object.class, DataTypeUtils.FLOAT_TYPE), "vector",
                new DataType(DataTypeName.Object, Object.class));
        private long count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("items", metadata);
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {count, "doc-" + count, count % 2, "item-" + count,
                        Arrays.asList((float) count, 1f, 0f, 0f), new float[] {count, 1f, 0f, 0f}});
            }
            return rowSet;
        }
    }

    /** Rows {id} (the ids 0, 1, ...): the conditions of the Milvus cleaner's delete by key. */
    public static class Keys implements DataGenerationOperator.DataGenerator {
        private long count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("keys", columns("id", DataTypeUtils.LONG_TYPE));
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {count});
            }
            return rowSet;
        }
    }

    /** Rows {id} (the document ids doc-0, doc-1, ...): the conditions of the vector database cleaner's delete by key. */
    public static class DocKeys implements DataGenerationOperator.DataGenerator {
        private long count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("keys", columns("id", DataTypeUtils.STRING_TYPE));
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {"doc-" + count});
            }
            return rowSet;
        }
    }

    /** One row {vector: [4, 1, 0, 0]}: the condition of the vector database cleaner's delete by vector (doc-4's). */
    public static class DocVector implements DataGenerationOperator.DataGenerator {
        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("vector", columns("vector", new DataType(DataTypeName.Object, Object.class)));
            rowSet.addRow(new Object[] {new float[] {4f, 1f, 0f, 0f}});
            return rowSet;
        }
    }

    /** One row {category: 1}: the condition of the cleaners' delete by query. */
    public static class OddCategory implements DataGenerationOperator.DataGenerator {
        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("category", columns("category", DataTypeUtils.LONG_TYPE));
            rowSet.addRow(new Object[] {1L});
            return rowSet;
        }
    }
}
