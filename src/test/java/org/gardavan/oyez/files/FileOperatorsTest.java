package org.gardavan.oyez.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The file inputs and outputs, zip entries, wrappers and the console output, run through the node. */
class FileOperatorsTest {
    static final String DIR = "src/test/resources/graphs/files/";
    static final Path OUT = Path.of("target/files-out");

    @BeforeAll
    static void startNode() throws Exception {
        FileUtils.deleteDirectory(OUT.toFile());
        OyezNodeHarness.start();
    }

    /** A copy of a graph with each text of the pairs replaced by the next, for the inputs the code rejects. */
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

    /** Runs a graph, waits, and returns its state and the node output of that run. */
    static String[] run(String graph, String... props) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph.contains("/") ? graph : DIR + graph, props);
        String state = OyezNodeHarness.task("wait " + taskId);
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    static String read(String file) throws Exception {
        return Files.readString(OUT.resolve(file));
    }

    @Test
    void localStreamsAreCopiedFileByFile() throws Exception {
        assertRun(run("local-copy.xml"), "FINISHED",
                "location=lfs://local/target/files-out/copy/b.txt, count=-1, size=10");
        assertEquals("beta\nbeta\n", read("copy/b.txt"));
        assertEquals("gamma\n", read("copy/d.txt"));
        assertEquals("not listed\n", read("copy/c.csv"));
        assertRun(run(variant("local-copy.xml", "files/in\"", "files/none\"")), "FAILURE",
                "Read directory 'src/test/resources/graphs/files/none' failed!");
    }

    @Test
    void wrappedBytesGoToOneLocalFile() throws Exception {
        assertRun(run("local-bytes.xml", "ctx.rowBatchSize=3"), "FINISHED",
                "location=lfs://local/target/files-out/bytes.txt, count=3, size=15");
        assertEquals("data0data1data2", read("bytes.txt"));
        assertRun(run(variant("local-bytes.xml", "localfs", "nosuch")), "FAILURE",
                "The setting service 'nosuch' is null!");
        assertRun(run(variant("local-bytes.xml", "\"col2\"", "\"col9\""), "ctx.rowBatchSize=3"), "FAILURE",
                "ArrayIndexOutOfBoundsException: Index -1 out of bounds for length 2");
    }

    @Test
    void fileSystemSettingsServeFileInputAndOutputs() throws Exception {
        assertRun(run("file-copy.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "location=lfs://fs/target/files-out/fs/a.txt", "location=lfs://fs/target/files-out/fs/bytes.txt, count=2");
        assertRun(run("file-copy.xml", "ctx.rowBatchSize=2"), "FINISHED");
        assertEquals("alpha\n", read("fs/a.txt"));
        assertEquals("data0data1data0data1", read("fs/bytes.txt"));
        assertRun(run(variant("file-copy.xml", "\"overwrite\" value=\"true\"", "\"overwrite\" value=\"false\"")),
                "FAILURE", "File target/files-out/fs has been exist!");
        assertRun(run(variant("file-copy.xml", "</head></parametertable>",
                "</head><row><parameter name=\"path\" value=\"nosuch.txt\"/></row></parametertable>")),
                "FAILURE", "Read file 'nosuch.txt' failed!");
    }

    @Test
    void traversedFilesAreCopiedAndDeleted() throws Exception {
        assertRun(run("traversal-action.xml"), "FINISHED",
                "COPY | lfs://fs/target/files-out/actions/a.txt", "COPY | lfs://fs/target/files-out/actions/b.txt");
        assertEquals("beta\nbeta\n", read("actions/b.txt"));
        assertRun(run(variant("traversal-action.xml", "src/test/resources/graphs/files/in", "target/files-out/actions",
                "COPY", "DELETE")), "FINISHED", "DELETE | null");
        assertFalse(Files.exists(OUT.resolve("actions/a.txt")));
        assertRun(run(variant("traversal-action.xml", "COPY", "RENAME")), "FAILURE",
                "No enum constant org.gardavan.oyez.op.action.stream.AbstractFileAction.Action.RENAME");
        assertRun(run(variant("traversal-action.xml", "\"target\"", "\"when\"")), "FAILURE",
                "IndexOutOfBoundsException: Index -1 out of bounds for length 3");
    }

    @Test
    void zipEntriesBecomeStreams() throws Exception {
        assertRun(run("zip.xml"), "FINISHED", "location=lfs://local/target/files-out/unzipped/two.txt, count=-1, size=13");
        assertEquals("first entry\n", read("unzipped/one.txt"));
        assertEquals("second entry\n", read("unzipped/two.txt"));
        assertRun(run(variant("zip.xml", "pack.zip", "broken.zip")), "FAILURE", "java.io.EOFException");
    }

    @Test
    void rowsAreWrappedAsEngineFileSystemStreams() throws Exception {
        assertRun(run("wrappers.xml", "ctx.rowBatchSize=3"), "FINISHED",
                "location=lfs://local/target/files-out/wrapped/data2, count=-1, size=5");
        assertEquals("data1", read("wrapped/data1"));
        assertRun(run(variant("wrappers.xml", "\"col1\"/></row>", "\"col9\"/></row>")), "FAILURE",
                "01001112.msg: wrap, col9");
        assertRun(run(variant("wrappers.xml", "wrap.streamOut", "gen.outport")), "FAILURE",
                "java.lang.Integer cannot be cast to class java.lang.String");
    }
}
