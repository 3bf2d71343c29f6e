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

    /** Rows {id, text} (id "t0", "t1", ...), the texts in turn. */
    public static class Texts implements DataGenerationOperator.DataGenerator {
        protected final String column;
        protected long count = 0;

        public Texts() {
            this("text");
        }

        protected Texts(String column) {
            this.column = column;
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
                rowSet.addRow(new Object[] {"t" + count, TEXTS[(int) (count % TEXTS.length)]});
            }
            return rowSet;
        }
    }

    /** Rows {id, prompt}, the texts in turn. */
    public static class Prompts extends Texts {
        public Prompts() {
            super("prompt");
        }
    }
}
