/*
 * Runs MongoDB, GridFS, Elasticsearch and Neo4j operator graphs through the shared node against
 * servers started before any test. The MongoDB and Elasticsearch servers run in this JVM, while
 * Neo4j runs in a child JVM that is destroyed after all tests. Each graph is read through a
 * temporary copy with text replacements, so one file covers a passing case and failing variants.
 * Every run uses two rows a batch, and its checks see only the node output written during that
 * run. Within each test, graphs that write run before those that read.
 */
package org.gardavan.oyez.nosql;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.gardavan.brackets.elasticsearch.debug.EsStandIn;
import org.gardavan.brackets.mongodb.debug.MongoStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MongoDB, GridFS and Elasticsearch operators run through the node against mongo-java-server
 * (52101) and the Elasticsearch stand-in (52102), both started in this JVM.
 */
class NoSqlStoresTest {
    static final String DIR = "src/test/resources/graphs/nosql/";

    /**
     * The Neo4j child process, kept to be destroyed after the tests.
     */
    static Process neo4j;

    @BeforeAll
    static void startStores() throws Exception {
        // MongoDB on 52101 and Elasticsearch on 52102, both in this JVM.
        MongoStandIn.start(52101);
        new EsStandIn().start(52102);
        // Neo4j in its own JVM (it needs java.base opened), on this test classpath
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File("target/neo4j-test"));
        // Same java binary and classpath as this JVM, with the two --add-opens flags; the port and
        // data folder are its arguments, and inheritIO sends its output to this process's console.
        neo4j = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "org.gardavan.brackets.neo4j.debug.Neo4jStandIn",
                "52103", "target/neo4j-test").inheritIO().start();
        // The node starts while Neo4j boots, then the loop waits for Neo4j's port.
        OyezNodeHarness.start();
        // Up to 600 × 100 ms = 60 s for Neo4j to accept connections.
        for (int i = 0; i < 600; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 52103)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Neo4j did not start");
    }

    @AfterAll
    static void stopNeo4j() {
        neo4j.destroy();
    }

    /** Runs a graph of DIR (with text replacements) with 2 rows a batch. */
    static String[] run(String graph, String... replacements) throws Exception {
        // variant asserts each replaced text is present, so a stale replacement fails instead of
        // running the graph unchanged.
        return runAndCollect(variant(DIR + graph, replacements), "ctx.rowBatchSize=2");
    }

    @Test
    void mongoWriterAndReader() throws Exception {
        // The write graph reports 6 rows to oyez/rows.
        assertRun(run("mongo-write.xml"), "FINISHED", "type=OUTPUT, media=TABLE, entityType=mongodb, location=oyez/rows, count=6");
        String[] read = run("mongo-read.xml");
        // id >= 1 and id < 4, or name = 'data0' (the generator's col2 counts within each batch of 2)
        assertRun(read, "FINISHED", "console: id:0,name:\"data0\"", "console: id:3,name:\"data1\"", "console: id:4,name:\"data0\"");
        // Id 5 drops out: its name is data1 (ids 4 and 5 form a batch, data0 and data1) and 5 is
        // not below 4.
        assertTrue(!read[1].contains("console: id:5,"), read[1]);
        // a query that matches no document ends with no rows
        String[] none = run("mongo-read.xml", "id &gt;= 1 and id &lt; 4 or name = 'data0'", "id &gt; 99");
        // With no lines given, only the FINISHED state is checked.
        assertRun(none, "FINISHED");
        assertTrue(!none[1].contains("console: "), none[1]);
        // a field the documents lack
        assertRun(run("mongo-read.xml", "select id, name from", "select id, nosuch, name from"), "FINISHED",
                "console: id:0,nosuch:null,name:\"data0\"");
    }

    @Test
    void gridFsOutputsAndInput() throws Exception {
        assertRun(run("gridfs-write.xml"), "FINISHED");
        // GridFsOutput's upload is complete when the operator is destroyed, just after the run.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:52101")) {
            // Polls up to 5 s until oyez's files.files collection holds 4 files.
            for (int i = 0; i < 50 && client.getDatabase("oyez").getCollection("files.files").countDocuments() < 4; i++) {
                Thread.sleep(100);
            }
        }
        // The read graph writes the file back under target/nosql-out, to be compared byte for byte
        // as text with its source.
        assertRun(run("gridfs-read.xml"), "FINISHED");
        assertEquals(Files.readString(Path.of("src/test/resources/graphs/files/in/a.txt")),
                Files.readString(Path.of("target/nosql-out/gridfs/a.txt")));
    }

    @Test
    void olderGridFsOutputsWriteThroughTheDriver() throws Exception {
        // Both rows' files are logged with their names as location.
        assertRun(run("gridfs-old.xml"), "FINISHED", "location=/data0,", "location=/data1,");
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:52101")) {
            // Polls up to 5 s until old.files holds 3 files.
            for (int i = 0; i < 50 && client.getDatabase("oyez").getCollection("old.files").countDocuments() < 3; i++) {
                Thread.sleep(100);
            }
            StringBuilder files = new StringBuilder();
            // All file documents as JSON, shown when an assertion below fails.
            client.getDatabase("oyez").getCollection("old.files").find().forEach(d -> files.append(d.toJson()));
            // a second row of the same name replaced the first file
            assertEquals(3, client.getDatabase("oyez").getCollection("old.files").countDocuments(), files.toString());
            assertTrue(files.toString().contains("\"filename\": \"/data1\", \"length\": 5"), files.toString());
            assertTrue(files.toString().contains("\"metadata\": {\"source\": \"made from data1\"}"), files.toString());
            // A file written from bytes, of length 20, is stored beside the row files.
            assertTrue(files.toString().contains("\"filename\": \"/bytes-old.txt\", \"length\": 20"), files.toString());
        }
    }

    @Test
    void elasticsearchWriterReadersAndCleaner() throws Exception {
        // Six rows land in the rows index.
        assertRun(run("es-write.xml"), "FINISHED", "entityType=elasticsearch, location=rows, count=6");
        // id >= 1 and name is not data1, by id descending, two hits a page
        String[] read = run("es-read.xml");
        assertRun(read, "FINISHED", "console: id:4,name:\"data0\",docId:\"doc-4\"", "console: id:2,name:\"data0\",docId:\"doc-2\"");
        // Id 4 printed before id 2 shows the descending sort; id 3 is absent because its name is
        // data1.
        assertTrue(read[1].indexOf("console: id:4,") < read[1].indexOf("console: id:2,") && !read[1].contains("console: id:3,"), read[1]);
        // a match on the word data0 through a scroll; the SQL reader through the SQL endpoint
        String[] scroll = run("es-scroll.xml");
        assertRun(scroll, "FINISHED", "console: id:0,name:\"data0\"", "console: id:2,name:\"data0\"", "console: id:4,name:\"data0\"",
                "sqlConsole: id:1,name:\"data1\"", "sqlConsole: id:5,name:\"data1\"");
        // Id 1 is not a data0 match, and id 2 is data0, so the SQL reader, which returns data1
        // rows, leaves it out.
        assertTrue(!scroll[1].contains("console: id:1,") && !scroll[1].contains("sqlConsole: id:2,"), scroll[1]);
        // es-clean removes documents, checked next by searching the index directly.
        assertRun(run("es-clean.xml"), "FINISHED");
        // Searches for up to 100 documents sorted by id ascending.
        HttpResponse<String> left = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:52102/rows/_search")).POST(HttpRequest.BodyPublishers.ofString(
                "{\"size\": 100, \"sort\": [\"id\"]}")).build(), HttpResponse.BodyHandlers.ofString());
        // Three of the six documents remain.
        assertTrue(left.body().contains("\"total\":{\"value\":3,"), left.body());
        // The first remaining hit sorts at id 2, so ids 0 and 1 were removed.
        assertTrue(left.body().contains("\"sort\":[2,"), left.body());
    }

    @Test
    void neo4jWriterConnAndReader() throws Exception {
        // Four Person rows written.
        assertRun(run("neo4j-write.xml"), "FINISHED", "entityType=neo4j, location=neo4j, count=4");
        // Four relationship rows written to the same store.
        assertRun(run("neo4j-relate.xml"), "FINISHED", "entityType=neo4j, location=neo4j, count=4");
        String[] read = run("neo4j-read.xml");
        // Checks the connection's alias and state, two persons' rows with their City node, and the
        // relationship's type and since property.
        assertRun(read, "FINISHED", "alias=conn, state=FINISHED", "console: id:\"1\",p.name:\"data1\",c:{",
                "console: id:\"3\",p.name:\"data1\",c:{", "\"type\": \"LIVES_IN\"", "\"since\": \"2\"");
        // The query excludes p.id '0', so no row for it appears.
        assertTrue(!read[1].contains("console: id:\"0\""), read[1]);
        // distinct: the rows of one city name end at the same City node
        java.util.Set<String> cities = new java.util.HashSet<String>();
        // Gathers every endNodeId the output shows.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"endNodeId\": (\\d+)").matcher(read[1]);
        while (m.find()) {
            cities.add(m.group(1));
        }
        assertEquals(2, cities.size(), read[1]);
        // distinct: each row's Person is found again, the first node (id 0) too, and not created twice
        assertRun(run("neo4j-read.xml", "-[r:LIVES_IN]-&gt;(c:City) WHERE p.id &lt;&gt; '0' RETURN p.id AS id, p.name, c, r ORDER BY id",
                " RETURN count(p) AS persons, count(DISTINCT p.id) AS ids"), "FINISHED", "console: persons:4,ids:4");
    }

    @Test
    void wrongSettingsQueriesAndColumnsFailTheRun() throws Exception {
        // The replaced value points the connection at port 52199, where nothing listens.
        assertRun(run("es-read.xml", "value=\"elasticsearch\"", "value=\"elasticsearch-down\""), "FAILURE",
                "alias=conn, state=FAILURE", "Connect to Elasticsearch 'http://127.0.0.1:52199' failed!");
        // Querying a missing index fails the run with the server's error text.
        assertRun(run("es-scroll.xml", "value=\"rows\"", "value=\"nosuchindex\""), "FAILURE",
                "dsl query failed!", "no such index [nosuchindex]");
        // "~" is not an operator the condition parser accepts.
        assertRun(run("mongo-read.xml", "id &gt;= 1 and", "id ~ 1 and"), "FAILURE", "Invalid condition 'id ~ 1'!");
        // A mapped column absent from the input lists the columns it has.
        assertRun(run("mongo-write.xml", "value=\"col2\"", "value=\"col9\""), "FAILURE",
                "There is no column 'col9' in the input [col1, col2]!");
        // A GridFS file name that does not exist fails the read.
        assertRun(run("gridfs-read.xml", "/bytes.txt", "/nosuch.txt"), "FAILURE", "Read file '/nosuch.txt' failed!");
        // A Cypher query ending in WITH instead of RETURN yields no columns.
        assertRun(run("neo4j-read.xml", " RETURN ", " WITH "), "FAILURE", "returns nothing!");
    }
}
