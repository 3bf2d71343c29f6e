/*
 * Runs the file graphs in src/test/resources/graphs/files through the node and checks what they
 * write under target/files-out. The graphs cover local and file-system inputs and outputs,
 * traversal actions, zip entries and wrapped rows. Each test checks a normal run's reported output
 * location, count and size, and the written file contents. It then runs variants made with the
 * harness's variant helper, each of which changes a path, setting, column or action, and expects
 * FAILURE with a given message. The output folder is emptied once before the node starts, so file
 * contents reflect only this class's runs.
 */
package org.gardavan.oyez.files;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

    static String read(String file) throws Exception {
        return Files.readString(OUT.resolve(file));
    }

    @Test
    void localStreamsAreCopiedFileByFile() throws Exception {
        assertRun(runAndCollect(DIR + "local-copy.xml"), "FINISHED",
                "location=lfs://local/target/files-out/copy/b.txt, count=-1, size=10");
        assertEquals("beta\nbeta\n", read("copy/b.txt"));
        assertEquals("gamma\n", read("copy/d.txt"));
        // The .csv file is copied as well, though its text says it is not listed.
        assertEquals("not listed\n", read("copy/c.csv"));
        assertRun(runAndCollect(variant(DIR + "local-copy.xml", "files/in\"", "files/none\"")), "FAILURE",
                "Read directory 'src/test/resources/graphs/files/none' failed!");
    }

    @Test
    void wrappedBytesGoToOneLocalFile() throws Exception {
        // With a row batch size of 3, three rows of 5 bytes each ("data0" to "data2") give count 3
        // and size 15.
        assertRun(runAndCollect(DIR + "local-bytes.xml", "ctx.rowBatchSize=3"), "FINISHED",
                "location=lfs://local/target/files-out/bytes.txt, count=3, size=15");
        assertEquals("data0data1data2", read("bytes.txt"));
        // The graph names its setting service; an unknown name makes the run fail on the null
        // service.
        assertRun(runAndCollect(variant(DIR + "local-bytes.xml", "localfs", "nosuch")), "FAILURE",
                "The setting service 'nosuch' is null!");
        assertRun(runAndCollect(variant(DIR + "local-bytes.xml", "\"col2\"", "\"col9\""), "ctx.rowBatchSize=3"), "FAILURE",
                "ArrayIndexOutOfBoundsException: Index -1 out of bounds for length 2");
    }

    @Test
    void fileSystemSettingsServeFileInputAndOutputs() throws Exception {
        // The graph is run twice on purpose: a.txt reads back as one copy, while bytes.txt ends up
        // holding the 2 rows of each run, 20 bytes in all.
        assertRun(runAndCollect(DIR + "file-copy.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "location=lfs://fs/target/files-out/fs/a.txt", "location=lfs://fs/target/files-out/fs/bytes.txt, count=2");
        assertRun(runAndCollect(DIR + "file-copy.xml", "ctx.rowBatchSize=2"), "FINISHED");
        assertEquals("alpha\n", read("fs/a.txt"));
        assertEquals("data0data1data0data1", read("fs/bytes.txt"));
        // With overwrite off, the files left by the runs above already exist, so the output
        // refuses to write.
        assertRun(runAndCollect(variant(DIR + "file-copy.xml", "\"overwrite\" value=\"true\"", "\"overwrite\" value=\"false\"")),
                "FAILURE", "File target/files-out/fs/", ".txt has been exist!");
        // Adds a parameter row that names a file that is not there, to make the file input fail.
        assertRun(runAndCollect(variant(DIR + "file-copy.xml", "</head></parametertable>",
                "</head><row><parameter name=\"path\" value=\"nosuch.txt\"/></row></parametertable>")),
                "FAILURE", "Read file 'nosuch.txt' failed!");
    }

    @Test
    void traversedFilesAreCopiedAndDeleted() throws Exception {
        // Copies from the input folder to the actions folder; b.txt keeps its content.
        assertRun(runAndCollect(DIR + "traversal-action.xml"), "FINISHED",
                "COPY | lfs://fs/target/files-out/actions/a.txt", "COPY | lfs://fs/target/files-out/actions/b.txt");
        assertEquals("beta\nbeta\n", read("actions/b.txt"));
        // Pointed at the actions folder with DELETE, the action removes the files copied above, so
        // this has to run after the COPY run.
        assertRun(runAndCollect(variant(DIR + "traversal-action.xml", "src/test/resources/graphs/files/in", "target/files-out/actions",
                "COPY", "DELETE")), "FINISHED", "DELETE | null");
        assertFalse(Files.exists(OUT.resolve("actions/a.txt")));
        // The action is parsed by enum name, so RENAME fails as an unknown constant.
        assertRun(runAndCollect(variant(DIR + "traversal-action.xml", "COPY", "RENAME")), "FAILURE",
                "No enum constant org.gardavan.oyez.op.action.stream.AbstractFileAction.Action.RENAME");
        // Renaming the target column leaves the column lookup at -1, which fails on the row of 3
        // columns.
        assertRun(runAndCollect(variant(DIR + "traversal-action.xml", "\"target\"", "\"when\"")), "FAILURE",
                "IndexOutOfBoundsException: Index -1 out of bounds for length 3");
    }

    @Test
    void zipEntriesBecomeStreams() throws Exception {
        // Size 13 is "second entry\n", two words of 6 and 5 letters plus a space and a newline.
        assertRun(runAndCollect(DIR + "zip.xml"), "FINISHED", "location=lfs://local/target/files-out/unzipped/two.txt, count=-1, size=13");
        assertEquals("first entry\n", read("unzipped/one.txt"));
        assertEquals("second entry\n", read("unzipped/two.txt"));
        // A zip that ends too early makes the run fail with an EOFException.
        assertRun(runAndCollect(variant(DIR + "zip.xml", "pack.zip", "broken.zip")), "FAILURE", "java.io.EOFException");
    }

    @Test
    void rowsAreWrappedAsEngineFileSystemStreams() throws Exception {
        assertRun(runAndCollect(DIR + "wrappers.xml", "ctx.rowBatchSize=3"), "FINISHED",
                "location=lfs://local/target/files-out/wrapped/data2, count=-1, size=5");
        assertEquals("data1", read("wrapped/data1"));
        assertRun(runAndCollect(variant(DIR + "wrappers.xml", "\"col1\"/></row>", "\"col9\"/></row>")), "FAILURE",
                "01001112.msg: wrap, col9");
        // Wiring the generator's port straight to the next operator, without the wrapper, hands it
        // an Integer where it expects a String.
        assertRun(runAndCollect(variant(DIR + "wrappers.xml", "wrap.streamOut", "gen.outport")), "FAILURE",
                "java.lang.Integer cannot be cast to class java.lang.String");
    }
}
