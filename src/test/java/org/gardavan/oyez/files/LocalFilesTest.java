package org.gardavan.oyez.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local file inputs and outputs, run through the node. */
class LocalFilesTest {
    static final String DIR = "src/test/resources/graphs/files/";
    static final Path OUT = Path.of("target/files-out");

    @BeforeAll
    static void startNode() throws Exception {
        FileUtils.deleteDirectory(OUT.toFile());
        OyezNodeHarness.start();
    }

    /** Runs a graph (a copy with one text replaced when given), waits, and returns its state and the node output of that run. */
    static String[] run(String graph, String text, String replacement, String... props) throws Exception {
        String file = DIR + graph;
        if (text != null) {
            Path copy = Files.createTempFile("graph", ".xml");
            copy.toFile().deleteOnExit();
            Files.writeString(copy, Files.readString(Path.of(file)).replace(text, replacement));
            file = copy.toString();
        }
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(file, props);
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

    @Test
    void localStreamsAreCopiedFileByFile() throws Exception {
        assertRun(run("local-copy.xml", null, null), "FINISHED",
                "location=lfs://local/target/files-out/copy/b.txt, count=-1, size=10");
        assertEquals("beta\nbeta\n", Files.readString(OUT.resolve("copy/b.txt")));
        assertEquals("gamma\n", Files.readString(OUT.resolve("copy/d.txt")));
        assertEquals("not listed\n", Files.readString(OUT.resolve("copy/c.csv")));
        assertRun(run("local-copy.xml", "files/in\"", "files/none\""), "FAILURE",
                "Read directory 'src/test/resources/graphs/files/none' failed!");
    }

    @Test
    void localBytesGoToOneFile() throws Exception {
        assertRun(run("local-bytes.xml", null, null, "ctx.rowBatchSize=3"), "FINISHED",
                "location=lfs://local/target/files-out/bytes.txt, count=3, size=15");
        assertEquals("data0data1data2", Files.readString(OUT.resolve("bytes.txt")));
        assertRun(run("local-bytes.xml", "localfs", "nosuch"), "FAILURE",
                "The setting service 'nosuch' is null!");
    }
}
