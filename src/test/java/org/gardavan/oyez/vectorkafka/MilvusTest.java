package org.gardavan.oyez.vectorkafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gardavan.brackets.vector.debug.MilvusStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MilvusWriter, MilvusReader and MilvusDataCleaner through the node against MilvusStandIn on 51110. */
class MilvusTest {
    static final String DIR = "src/test/resources/graphs/vectorkafka/";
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

    static String[] run(String graph) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph, "ctx.rowBatchSize=4");
        String state = OyezNodeHarness.task("wait " + taskId + " 60");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    static String graph(String graph, String... replacements) throws Exception {
        String text = Files.readString(Path.of(DIR + graph));
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Path copy = Files.createTempFile("milvus", ".xml");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, text);
        return copy.toString();
    }

    /** The generators write whole batches of 4 rows: ids 0..7 are written, the keys 0..3 cleaned. */
    @Test
    void writtenRowsAreSearchedQueriedAndCleaned() throws Exception {
        milvus.createCollection(ITEMS);
        String[] run = run(DIR + "milvus-write.xml");
        assertEquals("FINISHED", run[0], run[1]);
        run = run(DIR + "milvus-read.xml");
        assertEquals("FINISHED", run[0], run[1]);
        int nearest = run[1].indexOf("console: id:2,title:\"item-2\"");
        assertTrue(nearest >= 0 && nearest < run[1].indexOf("console: id:3,") && run[1].indexOf("console: id:3,") < run[1].indexOf("console: id:1,")
                && !run[1].contains("console: id:0,"), run[1]);

        run = run(graph("milvus-read.xml", "order by vec &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", "where category == 1"));
        assertTrue(run[1].contains("console: id:1,") && run[1].contains("console: id:5,") && !run[1].contains("console: id:2,"), run[1]);

        run = run(DIR + "milvus-clean.xml");
        assertEquals("FINISHED", run[0], run[1]);
        run = run(graph("milvus-clean.xml", "$Keys", "$OddCategory"));
        assertEquals("FINISHED", run[0], run[1]);
        run = run(graph("milvus-read.xml", "order by vec &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", ""));
        assertTrue(run[1].contains("console: id:4,") && run[1].contains("console: id:6,") && !run[1].contains("console: id:2,")
                && !run[1].contains("console: id:5,"), run[1]);
    }

    @Test
    void missingCollectionAndMissingColumnAreRefused() throws Exception {
        String[] run = run(graph("milvus-read.xml", "from items", "from nothing"));
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains("nothing"), run[1]);
        milvus.createCollection(ITEMS.replace("items", "others"));
        run = run(graph("milvus-write.xml", "value=\"title\"", "value=\"label\"", "value=\"items\"", "value=\"others\""));
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains("There is no column 'label'"), run[1]);
    }
}
