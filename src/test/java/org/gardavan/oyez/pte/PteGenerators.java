package org.gardavan.oyez.pte;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources for the python-template graphs, named in a DataGenerator node's "generator" parameter. */
public final class PteGenerators {
    static final String[] TEXTS = {"Alice loves the good red house in Paris.",
            "The match ended with a late goal. The crowd was happy and the sun is big.",
            "Yesterday IBM hired Bob from Berlin and the dog is sad."};

    private PteGenerators() {
    }

    /** Rows {id, text} (id "t0", "t1", ...), the texts (or the column's values) in turn. */
    public static class Texts implements DataGenerationOperator.DataGenerator {
        protected final String column;
        protected final String[] values;
        protected long count = 0;

        public Texts() {
            this("text", TEXTS);
        }

        protected Texts(String column, String... values) {
            this.column = column;
            this.values = values;
        }

        public PlRowSet generate(int size) {
            ColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
            for (String name : new String[] {"id", column}) {
                GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(name);
                columnMetadata.setType(DataTypeUtils.STRING_TYPE);
                metadata.addColumn(columnMetadata);
            }
            PlRowSet rowSet = new GeneralPlRowSet("texts", metadata);
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {"t" + count, values[(int) (count % values.length)]});
            }
            return rowSet;
        }
    }

    /** Rows {id, prompt}, the texts in turn. */
    public static class Prompts extends Texts {
        public Prompts() {
            super("prompt", TEXTS);
        }
    }

    /** Rows {id, path}: the paths of the test images a-red.png and b-green.png in turn. */
    public static class ImagePaths extends Texts {
        public ImagePaths() {
            super("path", "src/test/resources/graphs/pte/img/a-red.png", "src/test/resources/graphs/pte/img/b-green.png");
        }
    }
}
