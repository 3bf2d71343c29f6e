/*
 * Writes rows into a MilvusStandIn server on 51110 through the node, then reads, filters and
 * deletes them with further graphs, and checks the console lines in the output. The server lives
 * for the whole class. The first test creates the items collection, then runs write, read, clean
 * and read in that order, because each step sees the data the one before left.
 */
package org.gardavan.oyez.vectorkafka;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gardavan.brackets.vector.debug.MilvusStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MilvusWriter, MilvusReader and MilvusDataCleaner through the node against MilvusStandIn on 51110. */
class MilvusTest {
    static final String DIR = "src/test/resources/graphs/vectorkafka/";
    /**
     * Collection spec for items: id as Int64 pk, an Int64 category, a VarChar title and a
     * FloatVector vec of width 4. This fits the [id, 1, 0, 0] vectors the Items generator writes.
     */
    static final String ITEMS = "items=id:Int64:pk,category:Int64,title:VarChar,vec:FloatVector:4";
    static MilvusStandIn milvus;

    @BeforeAll
    static void start() throws Exception {
        OyezNodeHarness.start();
        milvus = new MilvusStandIn().start(51110);
    }

    @AfterAll
    static void stop() {
        milvus.stop();
    }

    /**
     * A batch size of 4 makes each generator call give 4 rows, which decides which ids the write
     * and clean graphs cover.
     */
    static String[] run(String graph) throws Exception {
        return runAndCollect(graph, "ctx.rowBatchSize=4");
    }

    /** The generators write whole batches of 4 rows: ids 0..7 are written, the keys 0..3 cleaned. */
    @Test
    void writtenRowsAreSearchedQueriedAndCleaned() throws Exception {
        milvus.createCollection(ITEMS);
        String[] run = run(DIR + "milvus-write.xml");
        assertRun(run, "FINISHED");
        run = run(DIR + "milvus-read.xml");
        assertRun(run, "FINISHED");
        // Against [id, 1, 0, 0], the query [2.2, 1, 0, 0] is 0.2 from id 2, 0.8 from id 3 and 1.2
        // from id 1, so limit 3 lists them in that order. Id 0, at 2.2, is dropped.
        int nearest = run[1].indexOf("console: id:2,title:\"item-2\"");
        assertTrue(nearest >= 0 && nearest < run[1].indexOf("console: id:3,") && run[1].indexOf("console: id:3,") < run[1].indexOf("console: id:1,")
                && !run[1].contains("console: id:0,"), run[1]);

        // With the ordering replaced by category == 1, only the odd ids remain, 1 and 5 among
        // them, and 2 drops out.
        run = run(variant(DIR + "milvus-read.xml", "order by vec &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", "where category == 1"));
        assertTrue(run[1].contains("console: id:1,") && run[1].contains("console: id:5,") && !run[1].contains("console: id:2,"), run[1]);

        run = run(DIR + "milvus-clean.xml");
        assertRun(run, "FINISHED");
        // Deleting category 1 removes 5 and 7, after the keys 0 to 3 went in the run before.
        run = run(variant(DIR + "milvus-clean.xml", "$Keys", "$OddCategory"));
        assertRun(run, "FINISHED");
        // Without order or limit the read sees all that is left: 4 and 6 remain, while 2 and 5 are
        // gone.
        run = run(variant(DIR + "milvus-read.xml", "order by vec &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", ""));
        assertTrue(run[1].contains("console: id:4,") && run[1].contains("console: id:6,") && !run[1].contains("console: id:2,")
                && !run[1].contains("console: id:5,"), run[1]);
    }

    @Test
    void missingCollectionAndMissingColumnAreRefused() throws Exception {
        String[] run = run(variant(DIR + "milvus-read.xml", "from items", "from nothing"));
        assertRun(run, "FAILURE", "nothing");
        // The others collection exists so that the write fails on the label column, not on a
        // missing collection.
        milvus.createCollection(ITEMS.replace("items", "others"));
        run = run(variant(DIR + "milvus-write.xml", "value=\"title\"", "value=\"label\"", "value=\"items\"", "value=\"others\""));
        assertRun(run, "FAILURE", "There is no column 'label'");
    }
}
