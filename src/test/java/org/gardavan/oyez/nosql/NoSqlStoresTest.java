package org.gardavan.oyez.nosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.gardavan.brackets.elasticsearch.debug.EsStandIn;
import org.gardavan.brackets.mongodb.debug.MongoStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MongoDB, GridFS and Elasticsearch operators run through the node against mongo-java-server
 * (52101) and the Elasticsearch stand-in (52102), both started in this JVM.
 */
class NoSqlStoresTest {
    static final String DIR = "src/test/resources/graphs/nosql/";

    @BeforeAll
    static void startStores() throws Exception {
        MongoStandIn.start(52101);
        new EsStandIn().start(52102);
        OyezNodeHarness.start();
    }

    /** Runs a graph (with text replacements), waits, and returns its state and the node output of that run. */
    static String[] run(String graph, String... replacements) throws Exception {
        String text = Files.readString(Path.of(DIR + graph));
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Path copy = Files.createTempFile("nosql", ".xml");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, text);
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(copy.toString(), "ctx.rowBatchSize=2");
        String state = OyezNodeHarness.task("wait " + taskId + " 60");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    @Test
    void mongoWriterAndReader() throws Exception {
        assertRun(run("mongo-write.xml"), "FINISHED", "type=OUTPUT, media=TABLE, entityType=mongodb, location=oyez/rows, count=6");
        String[] read = run("mongo-read.xml");
        // id >= 1 and id < 4, or name = 'data0' (the generator's col2 counts within each batch of 2)
        assertRun(read, "FINISHED", "console: id:0,name:\"data0\"", "console: id:3,name:\"data1\"", "console: id:4,name:\"data0\"");
        assertTrue(!read[1].contains("console: id:5,"), read[1]);
    }

    @Test
    void gridFsOutputsAndInput() throws Exception {
        assertRun(run("gridfs-write.xml"), "FINISHED");
        // GridFsOutput's upload is complete when the operator is destroyed, just after the run.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:52101")) {
            for (int i = 0; i < 50 && client.getDatabase("oyez").getCollection("files.files").countDocuments() < 4; i++) {
                Thread.sleep(100);
            }
        }
        assertRun(run("gridfs-read.xml"), "FINISHED");
        assertEquals(Files.readString(Path.of("src/test/resources/graphs/files/in/a.txt")),
                Files.readString(Path.of("target/nosql-out/gridfs/a.txt")));
    }
}
