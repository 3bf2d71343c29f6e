/*
 * Row generators named in DataGenerator nodes of the script graphs. Each one fixes its column
 * metadata once, through columns(), and keeps a counter that carries on across generate calls, so
 * later batches continue the sequence instead of starting again. Images reads its files from the
 * classpath, and BrokenImages reuses that loop with a different list of names.
 */
package org.gardavan.oyez.script;

import java.io.InputStream;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources for the script test graphs, named in a DataGenerator node's "generator" parameter. */
public final class ScriptGenerators {
    private ScriptGenerators() {
    }

    /**
     * The arguments alternate name and type, so ("id", "Long", "text", "String") gives two
     * columns. An odd count throws ArrayIndexOutOfBoundsException when reading the type at i + 1.
     */
    static ColumnSetMetadata columns(String name, String... namesAndTypes) {
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(name);
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(namesAndTypes[i]);
            column.setType(DataTypeUtils.createDataType(namesAndTypes[i + 1]));
            metadata.addColumn(column);
        }
        return metadata;
    }

    /** Rows {id, text}, the texts in turn. */
    public static class Sentences implements DataGenerationOperator.DataGenerator {
        static final String[] TEXTS = {"Alice Smith met Bob Jones in Paris in 2023.",
                "Yesterday the Acme Corp hired 12 engineers from Berlin.", "nothing to see here"};
        private final ColumnSetMetadata metadata = columns("/", "id", "Long", "text", "String");
        /**
         * This counter supplies both the id and the text index. With size 2, the first call gives
         * ids 0 and 1 with TEXTS[0] and TEXTS[1], and the second gives ids 2 and 3 with TEXTS[2]
         * and TEXTS[0].
         */
        private long count = 0;

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("sentences", metadata);
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {count, TEXTS[(int) (count % TEXTS.length)]});
            }
            return rowSet;
        }
    }

    /** Rows {streamName, dataStream, streamMetas} of the test images graphs/script/ocr/*.png in turn. */
    public static class Images implements DataGenerationOperator.DataGenerator {
        private final ColumnSetMetadata metadata = columns("/dataStream", "streamName", "String",
                "dataStream", "Binary", "streamMetas", "Map");
        private final String[] names;
        private int count = 0;

        public Images() {
            this("invoice.png", "notice.png");
        }

        /**
         * Subclasses pass their own file names here, and the rows cycle through them in the given
         * order.
         */
        protected Images(String... names) {
            this.names = names;
        }

        public PlRowSet generate(int size) {
            PlRowSet rowSet = new GeneralPlRowSet("images", metadata);
            for (int i = 0; i < size; i++, count++) {
                String name = names[count % names.length];
                // A new stream is opened for each row and becomes the dataStream value. It is null
                // if no resource has that name.
                InputStream is = getClass().getResourceAsStream("/graphs/script/ocr/" + name);
                rowSet.addRow(new Object[] {name, is, Map.of("language", "en")});
            }
            return rowSet;
        }
    }

    /** A stream that is no image. */
    public static class BrokenImages extends Images {
        public BrokenImages() {
            super("broken.png");
        }
    }
}
