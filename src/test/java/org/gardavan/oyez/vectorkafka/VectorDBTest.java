package org.gardavan.oyez.vectorkafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gardavan.brackets.vector.debug.TcVectorStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** VectorDBWriter, VectorDBReader and VectorDBDataCleaner through the node against TcVectorStandIn on 51120. */
class VectorDBTest {
    static final String DIR = MilvusTest.DIR;
    static final String ITEMS = "oyez.items=id:string:primaryKey,vector:vector:HNSW:4,category:uint64:filter";
    static TcVectorStandIn vectorDB;

    @BeforeAll
    static void start() throws Exception {
        OyezNodeHarness.start();
        vectorDB = new TcVectorStandIn().start(51120);
    }

    @AfterAll
    static void stop() {
        vectorDB.stop();
    }

    /** The generators write whole batches of 4 rows: doc-0..doc-7 are written, the keys doc-0..doc-3 cleaned. */
    @Test
    void writtenDocumentsAreSearchedQueriedAndCleaned() throws Exception {
        vectorDB.createCollection(ITEMS);
        String[] run = MilvusTest.run(DIR + "vectordb-write.xml");
        assertEquals("FINISHED", run[0], run[1]);
        run = MilvusTest.run(DIR + "vectordb-read.xml");
        assertEquals("FINISHED", run[0], run[1]);
        int nearest = run[1].indexOf("console: id:\"doc-2\",category:0");
        assertTrue(nearest >= 0 && nearest < run[1].indexOf("console: id:\"doc-3\",") && run[1].indexOf("console: id:\"doc-3\",")
                < run[1].indexOf("console: id:\"doc-1\",") && !run[1].contains("doc-0"), run[1]);

        run = MilvusTest.run(MilvusTest.graph("vectordb-read.xml", "order by vector &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", "where category = 1"));
        assertTrue(run[1].contains("console: id:\"doc-1\",") && run[1].contains("console: id:\"doc-7\",") && !run[1].contains("doc-2"), run[1]);

        run = MilvusTest.run(DIR + "vectordb-clean.xml");
        assertEquals("FINISHED", run[0], run[1]);
        run = MilvusTest.run(MilvusTest.graph("vectordb-clean.xml", "$DocKeys", "$OddCategory"));
        assertEquals("FINISHED", run[0], run[1]);
        run = MilvusTest.run(MilvusTest.graph("vectordb-read.xml", "order by vector &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", ""));
        assertTrue(run[1].contains("console: id:\"doc-4\",") && run[1].contains("console: id:\"doc-6\",") && !run[1].contains("doc-2")
                && !run[1].contains("doc-5"), run[1]);
    }

    @Test
    void missingCollectionAndMissingColumnAreRefused() throws Exception {
        String[] run = MilvusTest.run(MilvusTest.graph("vectordb-read.xml", "oyez.items", "oyez.nothing"));
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains("collection oyez.nothing not exist"), run[1]);
        vectorDB.createCollection(ITEMS.replace("items", "others"));
        run = MilvusTest.run(MilvusTest.graph("vectordb-write.xml", "value=\"title\"", "value=\"label\"", "value=\"items\"", "value=\"others\""));
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains("There is no column 'label'"), run[1]);
    }
}
