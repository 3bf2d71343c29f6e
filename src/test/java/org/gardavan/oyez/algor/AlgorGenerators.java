package org.gardavan.oyez.algor;

import java.util.Arrays;
import java.util.Date;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.NDArrayType;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources of the algorithm graphs, named in a DataGenerator node's "generator" parameter. */
public final class AlgorGenerators {
    private AlgorGenerators() {
    }

    /** The rows of a fixed table, from the first one on, over and over. */
    abstract static class Table implements DataGenerationOperator.DataGenerator {
        private final GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
        private final Object[][] rows;
        private int count = 0;

        Table(Object[] namesAndTypes, Object[][] rows) {
            for (int i = 0; i < namesAndTypes.length; i += 2) {
                GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
                column.setType((DataType) namesAndTypes[i + 1]);
                metadata.addColumn(column);
            }
            this.rows = rows;
        }

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet(getClass().getSimpleName(), metadata);
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(rows[count % rows.length].clone());
            }
            return rowSet;
        }
    }

    static final DataType D = DataTypeUtils.DOUBLE_TYPE;
    static final DataType I = DataTypeUtils.INTEGER_TYPE;
    static final DataType S = DataTypeUtils.STRING_TYPE;

    /** label, prediction. */
    public static class Regression extends Table {
        public Regression() {
            super(new Object[] {"label", D, "prediction", D}, new Object[][] {{1d, 1.5}, {2d, 2d}, {3d, 2.5}, {4d, 4.5}, {5d, 5d}, {6d, 5.5}});
        }
    }

    /** label, prediction (1 positive), prob#0, prob#1: tp 2, tn 2, fp 1, fn 1. */
    public static class Binary extends Table {
        public Binary() {
            super(new Object[] {"label", I, "prediction", I, "prob#0", D, "prob#1", D}, new Object[][] {
                {1, 1, 0.2, 0.8}, {0, 0, 0.7, 0.3}, {1, 0, 0.6, 0.4}, {0, 1, 0.4, 0.6}, {1, 1, 0.1, 0.9}, {0, 0, 0.8, 0.2}});
        }
    }

    /** label, prediction over a, b, c, with prob#a, prob#b, prob#c. */
    public static class Multi extends Table {
        public Multi() {
            super(new Object[] {"label", S, "prediction", S, "prob#a", D, "prob#b", D, "prob#c", D}, new Object[][] {
                {"a", "a", 0.8, 0.1, 0.1}, {"b", "b", 0.1, 0.7, 0.2}, {"c", "c", 0.2, 0.2, 0.6},
                {"a", "b", 0.4, 0.5, 0.1}, {"b", "b", 0.2, 0.6, 0.2}, {"c", "a", 0.5, 0.1, 0.4}});
        }
    }

    /** label (true class), cluster (the found one). */
    public static class Clusters extends Table {
        public Clusters() {
            super(new Object[] {"label", I, "cluster", I}, new Object[][] {{0, 1}, {0, 1}, {1, 0}, {1, 0}, {2, 2}, {2, 0}});
        }
    }

    /** id, x, y, color, size: features to bin, scale and encode. */
    public static class Features extends Table {
        public Features() {
            super(new Object[] {"id", I, "x", D, "y", D, "color", S, "size", S}, new Object[][] {
                {1, 2d, 10d, "red", "S"}, {2, 4d, 20d, "green", "M"}, {3, 6d, 30d, "blue", "L"},
                {4, 8d, 40d, "red", "M"}, {5, 10d, 50d, "green", "S"}});
        }
    }

    /** id, nd (NDArray of double), nums (Array of Double as double[]), tags, word. */
    public static class Vectors extends Table {
        public Vectors() {
            super(new Object[] {"id", S, "nd", new NDArrayType(1, D), "nums", new DataType(DataTypeName.Array, Object.class, D),
                "tags", new DataType(DataTypeName.Array, Object.class, S), "word", S}, new Object[][] {
                    {"v1", new double[] {0, 0}, new double[] {0, 0}, Arrays.asList("a", "b"), "kitten"},
                    {"v2", new double[] {3, 4}, new double[] {3, 4}, Arrays.asList("b", "c", "d"), "sitting"}});
        }
    }

    /** time (daily from 2026-01-01), value: a trend with a repeating wave, 120 days. */
    public static class Daily extends Table {
        public Daily() {
            super(new Object[] {"time", DataTypeUtils.TIMESTAMP_TYPE, "value", D}, days());
        }

        static Object[][] days() {
            Object[][] rows = new Object[120][];
            long start = 1767225600000L;
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new Object[] {new Date(start + i * 86400000L), 10 + 0.5 * i + 3 * Math.sin(i * 0.9) + (i % 3)};
            }
            return rows;
        }
    }

    /** x1, x2, label: class 1 above the line x1 + x2 = 10, two rows of each class on the wrong side. */
    public static class Labeled extends Table {
        public Labeled() {
            super(new Object[] {"x1", D, "x2", D, "label", I}, new Object[][] {
                {1d, 2d, 0}, {2d, 3d, 0}, {3d, 1d, 0}, {4d, 4d, 0}, {2d, 6d, 0}, {5d, 2d, 0}, {6d, 3d, 0}, {7d, 4d, 1}, {3d, 5d, 0}, {1d, 8d, 1},
                {9d, 8d, 1}, {8d, 6d, 1}, {7d, 9d, 1}, {6d, 8d, 1}, {9d, 4d, 1}, {5d, 9d, 1}, {8d, 8d, 1}, {4d, 7d, 0}, {7d, 7d, 1}, {6d, 9d, 0}});
        }
    }
}
