/*
 * Feeds ObjectReader graphs with rows of two columns, a string name and a parsed object, through
 * the DataGenerationOperator's generator interface. `generate` cycles through three people, and
 * each subclass turns one person into a Gson object or a dom4j element. The count field lives in
 * the instance and carries across `generate` calls, so names and people continue from batch to
 * batch instead of restarting.
 */
package org.gardavan.oyez.formats;

import com.google.gson.JsonParser;

import org.dom4j.DocumentHelper;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/**
 * Object streams for ObjectReader graphs, named in a DataGenerationOperator's "generator"
 * parameter: rows {name, object} whose object is a parsed document.
 */
public abstract class ObjectRows implements DataGenerationOperator.DataGenerator {
    static final String[] PEOPLE = {"Ann,31,Oslo", "Bob,27,Lima", "Cid,45,Rome"};
    /**
     * One column set shared by every row set this generator returns.
     */
    private final ColumnSetMetadata metadata = new GeneralColumnSetMetadata("/objectStream");
    private int count = 0;

    ObjectRows() {
        // Columns are added in order name then object, so each row array is {name, parsed object}.
        for (Object[] c : new Object[][] {{"name", DataTypeUtils.STRING_TYPE}, {"object", DataTypeUtils.OBJECT_TYPE}}) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) c[0]);
            column.setType((DataType) c[1]);
            metadata.addColumn(column);
        }
    }

    public PlRowSet generate(int size) {
        PlRowSet rowSet = new GeneralPlRowSet("objects", metadata);
        // count moves with i, so with batches of 3 the second batch starts at doc3, Ann again.
        for (int i = 0; i < size; i++, count++) {
            // count modulo 3 picks the person; for example count 4 gives "Bob,27,Lima", split into
            // name, age and city.
            String[] p = PEOPLE[count % PEOPLE.length].split(",");
            rowSet.addRow(new Object[] {"doc" + count, parse(p[0], p[1], p[2])});
        }
        return rowSet;
    }

    abstract Object parse(String name, String age, String city);

    /** Gson objects {"name":..,"info":{"age":..,"city":..}}. */
    public static class Json extends ObjectRows {
        /**
         * The age is inserted unquoted, so it parses as a JSON number, such as 27.
         */
        Object parse(String name, String age, String city) {
            return JsonParser.parseString(String.format(
                    "{\"name\":\"%s\",\"info\":{\"age\":%s,\"city\":\"%s\"}}", name, age, city));
        }
    }

    /** dom4j elements &lt;person name=".."&gt;&lt;info&gt;&lt;age/&gt;&lt;city/&gt;&lt;/info&gt;&lt;/person&gt;. */
    public static class Xml extends ObjectRows {
        /**
         * Returns the root element, so the reader's paths start at the person element, with the
         * name as an attribute.
         */
        Object parse(String name, String age, String city) {
            try {
                return DocumentHelper.parseText(String.format(
                        "<person name=\"%s\"><info><age>%s</age><city>%s</city></info></person>",
                        name, age, city)).getRootElement();
            } catch (Exception e) {
                // parse cannot throw checked exceptions, so a parse error is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
