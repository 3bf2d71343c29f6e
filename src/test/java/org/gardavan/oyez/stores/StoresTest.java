package org.gardavan.oyez.stores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remote stores' inputs and outputs, FastDFSReader, HttpAction and HttpDownloader, run through the node. */
class StoresTest {
    static final String DIR = "src/test/resources/graphs/stores/";
    static final Path OUT = Path.of("target/stores-out");
    static final Path SERVERS = Path.of("target/servers");

    @BeforeAll
    static void start() throws Exception {
        FileUtils.deleteDirectory(OUT.toFile());
        FileUtils.deleteDirectory(Path.of("target/stores").toFile());
        FileUtils.deleteDirectory(SERVERS.toFile());
        StoreServers.start(SERVERS);
        Files.writeString(SERVERS.resolve("http/data0.txt"), "page zero\n");
        Files.writeString(SERVERS.resolve("http/data1.txt"), "page one\n");
        OyezNodeHarness.start();
    }

    /** A copy of a graph with each text of the pairs replaced by the next. */
    static String variant(String graph, String... pairs) throws Exception {
        String text = Files.readString(Path.of(DIR + graph));
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, text);
        return copy.toString();
    }

    /** Runs a graph and asserts its final state and lines of the node output of that run. */
    static String run(String graph, String state, String... lines) throws Exception {
        return run(graph, 3, state, lines);
    }

    /** The same with the generators' batch size. */
    static String run(String graph, int batch, String state, String... lines) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph.contains("/") ? graph : DIR + graph, "ctx.rowBatchSize=" + batch);
        String finalState = OyezNodeHarness.task("wait " + taskId);
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        String output = OyezNodeHarness.output().substring(from);
        assertEquals(state, finalState, output);
        for (String line : lines) {
            assertTrue(output.contains(line), line + " not in:\n" + output);
        }
        return output;
    }

    /** Writes the two local files and the wrapped rows to a store, reads them back and compares. */
    static void writeAndReadBack(String prefix, String settingsId, Path stored) throws Exception {
        run(variant("store-write.xml", "S3", prefix, "\"s3\"", "\"" + settingsId + "\""), "FINISHED");
        assertEquals("alpha\nalpha\n", Files.readString(stored.resolve("out/a.txt")));
        assertEquals("data0data1data2", Files.readString(stored.resolve("bytes.txt")));
        run(variant("store-read.xml", "S3", prefix, "\"s3\"", "\"" + settingsId + "\"", "/s3/", "/" + settingsId + "/"),
                "FINISHED");
        Path copy = OUT.resolve(settingsId);
        assertEquals("alpha\nalpha\n", Files.readString(copy.resolve("a.txt")));
        assertEquals("beta\n", Files.readString(copy.resolve("b.txt")));
        assertEquals("data0data1data2", Files.readString(copy.resolve("bytes.txt")));
    }

    @Test
    void objectStoresKeepWhatTheirOutputsWrite() throws Exception {
        String[][] stores = {{"S3", "s3", "s3-bucket"}, {"MinIO", "minio", "minio-bucket"},
                {"Ceph", "ceph", "ceph-bucket"}, {"GCS", "gcs", "gcs-bucket"}, {"COS", "cos", "cos-bucket"},
                {"Alluxio", "alluxio", "alluxio-bucket"}, {"BaiduPan", "bdpan", "bdpan-bucket"},
                {"FastDFS", "fastdfs", "group1"}};
        for (String[] store : stores) {
            writeAndReadBack(store[0], store[1], Path.of("target/stores", store[2]));
        }
        run(variant("store-read.xml", "/bytes.txt", "/none.txt"), "FAILURE", "Read file '/none.txt' failed!");
        run(variant("store-write.xml", "\"s3\"", "\"nosuch\""), "FAILURE", "The setting service 'nosuch' is null!");
    }

    @Test
    void fastDFSReaderDownloadsTheNamedFiles() throws Exception {
        writeAndReadBack("FastDFS", "fastdfs", Path.of("target/stores/group1"));
        run("fastdfs-reader.xml", 2, "FINISHED");
        assertEquals("alpha\nalpha\n", Files.readString(OUT.resolve("fastdfs-reader/a.txt")));
        assertEquals("beta\n", Files.readString(OUT.resolve("fastdfs-reader/b.txt")));
        run(variant("fastdfs-reader.xml", "\"size\" value=\"2\"", "\"size\" value=\"3\""), "FAILURE",
                "read file 'group1:out/c.txt' failed!");
    }

    @Test
    void sftpAndFtpServersKeepWhatTheirOutputsWrite() throws Exception {
        writeAndReadBack("SFtp", "sftp", SERVERS.resolve("sftp/data"));
        writeAndReadBack("Ftp", "ftp", SERVERS.resolve("ftp/data"));
        run(variant("store-read.xml", "S3", "Ftp", "\"s3\"", "\"ftp\"", "/bytes.txt", "/none.txt"), "FAILURE",
                "Read file '/none.txt' failed!");
    }

    @Test
    void httpActionLogsTheAnswer() throws Exception {
        run("http-action.xml", "FINISHED", "HTTP/1.1 200 OK");
        run(variant("http-action.xml", "50980", "50999"), "FAILURE", "Connection refused");
    }

    @Test
    void httpDownloaderSavesEachRowsPage() throws Exception {
        run("http-download.xml", "FINISHED", "url:\"http://127.0.0.1:50980/data0.txt\",downloaded:true",
                "url:\"http://127.0.0.1:50980/data2.txt\",downloaded:false,failureReason:\"java.lang.IllegalArgumentException: 00000016.msg");
        assertEquals("page zero\n", Files.readString(OUT.resolve("http/data0.txt")));
        assertEquals("page one\n", Files.readString(OUT.resolve("http/data1.txt")));
    }
}
