package org.gardavan.oyez.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/**
 * Row sources for the text graphs, named in a DataGenerator node's "generator" parameter: the rows
 * of a TSV file under src/test/resources/graphs/text/ whose header gives "name:Type" (String,
 * Long, Float, Double) and whose cells write a line break as \n. The rows repeat once all are out.
 */
public class TextGenerators implements DataGenerationOperator.DataGenerator {
    static final String DIR = "src/test/resources/graphs/text/";
    private final ColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
    private final List<String> lines;
    private int next = 1;

    TextGenerators(String file) {
        try {
            lines = Files.readAllLines(Path.of(DIR + file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String column : lines.get(0).split("\t")) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(column.split(":")[0]);
            columnMetadata.setType(new DataType(DataTypeName.valueOf(column.split(":")[1]), Object.class));
            metadata.addColumn(columnMetadata);
        }
    }

    public PlRowSet generate(int size) {
        PlRowSet rowSet = new GeneralPlRowSet("text", metadata);
        for (int i = 0; i < size && i < lines.size() - 1; i++, next = next % (lines.size() - 1) + 1) {
            String[] cells = lines.get(next).split("\t", -1);
            Object[] row = new Object[cells.length];
            for (int j = 0; j < cells.length; j++) {
                row[j] = DataTypeUtils.createObject(cells[j].replace("\\n", "\n"), metadata.getColumn(j).getType());
            }
            rowSet.addRow(row);
        }
        return rowSet;
    }

    /** texts.tsv: id, name, price, score, qty and a Chinese or English text a row. */
    public static class Texts extends TextGenerators {
        public Texts() {
            super("texts.tsv");
        }
    }

    /** dict.tsv: key and value, the replacements of ReplaceMasking. */
    public static class Dict extends TextGenerators {
        public Dict() {
            super("dict.tsv");
        }
    }
}
