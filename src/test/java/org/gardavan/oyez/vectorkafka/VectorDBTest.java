/*
 * Runs the write, read, clean and read sequence of MilvusTest against a TcVectorStandIn server on
 * 51120, using string document ids and a filter field. It reuses MilvusTest's directory and run,
 * so batches are 4 rows here too. After the key and category deletes, a delete by vector must
 * remove just the document that holds that vector. The second test checks that a missing
 * collection and a missing column fail the run.
 */
package org.gardavan.oyez.vectorkafka;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gardavan.brackets.vector.debug.TcVectorStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** VectorDBWriter, VectorDBReader and VectorDBDataCleaner through the node against TcVectorStandIn on 51120. */
class VectorDBTest {
    static final String DIR = MilvusTest.DIR;
    /**
     * Spec for collection oyez.items: a string primaryKey id, an HNSW vector of width 4, and
     * category as a uint64 filter field.
     */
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
        assertRun(run, "FINISHED");
        run = MilvusTest.run(DIR + "vectordb-read.xml");
        assertRun(run, "FINISHED");
        // Against the query [2.2, 1, 0, 0], doc-2 is 0.2 away, doc-3 0.8 and doc-1 1.2, so limit 3
        // keeps that order and leaves out doc-0 at 2.2. doc-2 has category 0, which is 2 % 2.
        int nearest = run[1].indexOf("console: id:\"doc-2\",category:0");
        assertTrue(nearest >= 0 && nearest < run[1].indexOf("console: id:\"doc-3\",") && run[1].indexOf("console: id:\"doc-3\",")
                < run[1].indexOf("console: id:\"doc-1\",") && !run[1].contains("doc-0"), run[1]);

        // The where filter keeps the odd documents, doc-1 and doc-7 among them, and doc-2 must not
        // appear anywhere in the output.
        run = MilvusTest.run(variant(DIR + "vectordb-read.xml", "order by vector &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", "where category = 1"));
        assertTrue(run[1].contains("console: id:\"doc-1\",") && run[1].contains("console: id:\"doc-7\",") && !run[1].contains("doc-2"), run[1]);

        run = MilvusTest.run(DIR + "vectordb-clean.xml");
        assertRun(run, "FINISHED");
        // Deleting category 1 removes doc-5 and doc-7, after DocKeys removed doc-0 to doc-3.
        run = MilvusTest.run(variant(DIR + "vectordb-clean.xml", "$DocKeys", "$OddCategory"));
        assertRun(run, "FINISHED");
        run = MilvusTest.run(variant(DIR + "vectordb-read.xml", "order by vector &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", ""));
        assertTrue(run[1].contains("console: id:\"doc-4\",") && run[1].contains("console: id:\"doc-6\",") && !run[1].contains("doc-2")
                && !run[1].contains("doc-5"), run[1]);
        // a condition vector deletes the document that holds it, not its neighbours
        assertRun(MilvusTest.run(variant(DIR + "vectordb-clean.xml", "$DocKeys", "$DocVector")), "FINISHED");
        // Only doc-4 held [4, 1, 0, 0], so doc-6 must still be found.
        run = MilvusTest.run(variant(DIR + "vectordb-read.xml", "order by vector &lt;-&gt; '[2.2, 1, 0, 0]' limit 3", ""));
        assertTrue(run[1].contains("console: id:\"doc-6\",") && !run[1].contains("doc-4"), run[1]);
    }

    @Test
    void missingCollectionAndMissingColumnAreRefused() throws Exception {
        String[] run = MilvusTest.run(variant(DIR + "vectordb-read.xml", "oyez.items", "oyez.nothing"));
        assertRun(run, "FAILURE", "collection oyez.nothing not exist");
        // oyez.others is created so that the write fails on the label column rather than on the
        // collection.
        vectorDB.createCollection(ITEMS.replace("items", "others"));
        run = MilvusTest.run(variant(DIR + "vectordb-write.xml", "value=\"title\"", "value=\"label\"", "value=\"items\"", "value=\"others\""));
        assertRun(run, "FAILURE", "There is no column 'label'");
    }
}
