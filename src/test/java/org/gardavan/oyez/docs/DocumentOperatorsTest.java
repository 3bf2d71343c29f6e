/*
 * Runs the document graphs in src/test/resources/graphs/docs through the node and checks the runs'
 * output and the files they write under target/docs-out. The inputs come from DocumentFiles, which
 * writes them to target/docs-in before the node starts. Each test first runs a graph as it is and
 * expects FINISHED. It then runs a variant that points the graph at one of the broken inputs, or
 * renames a parameter, and expects FAILURE with a given message. The images test is the one
 * exception: its broken-input variant still expects FINISHED.
 */
package org.gardavan.oyez.docs;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The document operators (Word, Visio, PDF, HTML, JSON, XML, images, blocks), run through the node. */
class DocumentOperatorsTest {
    static final String DIR = "src/test/resources/graphs/docs/";
    static final Path OUT = Path.of("target/docs-out");

    @BeforeAll
    static void startNode() throws Exception {
        // Removes output left by earlier runs, so the existence checks and negative checks below
        // see only this run's files.
        FileUtils.deleteDirectory(OUT.toFile());
        // The input files must exist before any graph runs, hence they are written before the node
        // is started.
        DocumentFiles.write(Path.of("target/docs-in"));
        OyezNodeHarness.start();
    }

    static String read(String file) throws Exception {
        return Files.readString(OUT.resolve(file));
    }

    @Test
    void wordFilesAreExtractedFromStreamCopies() throws Exception {
        // The first expected line has alpha's second paragraph at ordinal 2 of its partitions. The
        // table content line holds beta's three rows as comma-joined lines. The tableOut line is
        // the last cell of beta's table: row index 2, column "1".
        assertRun(runAndCollect(DIR + "word.xml"), "FINISHED",
                "contentOut: streamName:\"lfs://local/target/docs-in/alpha.docx#partition\\u003d2\",ordinal:2,content:\"Alphasecondparagraph.\"",
                "content:\"Beta r0c0,Beta r0c1\\nBeta r1c0,Beta r1c1\\nBeta r2c0,Beta r2c1\\n\"",
                "tableOut: tableName:\"table_0\",rowIndex:2,columnIndex:\"1\",value:\"Beta r2c1\"",
                "location=lfs://local/target/docs-out/word-images/beta.docx, count=-1");
        // Extracted pictures are named after the source file with "#partition=" and the picture
        // name.
        assertTrue(Files.exists(OUT.resolve("word-images/beta.docx#partition=image1.png")));
        // More than 50 bytes shows the 16 by 16 picture written by DocumentFiles was stored, not
        // an empty file.
        assertTrue(Files.size(OUT.resolve("word-images/alpha.docx#partition=image1.png")) > 50);
        assertTrue(read("word-html/alpha.docx").contains("<p>Alpha first paragraph.</p>"));
        assertTrue(read("word-html/beta.docx").contains("<p>Beta r2c1</p>"));
        // Whichever extractor reads the broken file first fails the run.
        assertRun(runAndCollect(variant(DIR + "word.xml", "(alpha|beta)", "broken")), "FAILURE", " extract failed!");
    }

    @Test
    void visioFilesAreConvertedWithTheLicenceRefused() throws Exception {
        // The run is expected to print the licence failure message and still finish.
        assertRun(runAndCollect(DIR + "visio.xml"), "FINISHED", "Load license failed!",
                "location=lfs://local/target/docs-out/visio/flow.html");
        // The three shape texts of plan.vsdx come out as paragraphs in shape ID order.
        assertTrue(read("visio/plan.html").contains("<p>Start</p>\n<p>Check input</p>\n<p>End</p>"));
        assertRun(runAndCollect(variant(DIR + "visio.xml", "(plan|flow)", "broken")), "FAILURE", "Read failed!");
    }

    @Test
    void pdfFilesAreSplitConvertedAndRendered() throws Exception {
        // With splitSize 1, three.pdf's third page is part _2, counting from 0. The first image of
        // two.pdf is written as page1.
        assertRun(runAndCollect(DIR + "pdf.xml"), "FINISHED", "location=lfs://local/target/docs-out/pdf-pages/three.pdf_2.pdf",
                "location=lfs://local/target/docs-out/pdf-images/two.pdf_page1.png");
        assertTrue(read("pdf-html/three.html").contains("Three page 3"));
        // two.pdf has only two pages, so with one page a part it yields parts _0 and _1 and no _2.
        assertFalse(Files.exists(OUT.resolve("pdf-pages/two.pdf_2.pdf")));
        // Parts of splitSize pages, the last one holding the rest.
        assertRun(runAndCollect(variant(DIR + "pdf.xml", "\"splitSize\" value=\"1\"", "\"splitSize\" value=\"2\"",
                "docs-out/pdf-pages", "docs-out/pdf-pages2")), "FINISHED");
        // With splitSize 2, three.pdf's 3 pages give a part of 2 pages and a part of 1.
        try (PDDocument first = PDDocument.load(OUT.resolve("pdf-pages2/three.pdf_0.pdf").toFile());
                PDDocument rest = PDDocument.load(OUT.resolve("pdf-pages2/three.pdf_1.pdf").toFile())) {
            assertEquals(2, first.getNumberOfPages());
            assertEquals(1, rest.getNumberOfPages());
        }
        assertRun(runAndCollect(variant(DIR + "pdf.xml", "(two|three)", "broken")), "FAILURE", "End-of-File");
    }

    @Test
    void jsonElementsAreSplitInChunks() throws Exception {
        assertRun(runAndCollect(DIR + "json-elements.xml"), "FINISHED", "console: streamName:\"doc.books.title#partition\\u003d2\"");
        assertRun(runAndCollect(DIR + "json-streams.xml"), "FINISHED", "location=lfs://local/target/docs-out/json-chunks/doc.books, count=-1");
        assertTrue(Files.exists(OUT.resolve("json-chunks/doc.books#partition=2")));
        // Chunks hold 2 elements each, so partition 0 holds the first two titles as a JSON array.
        assertEquals("[{\"title\":\"Beloved\"},{\"title\":\"Ivanhoe\"}]", read("json-chunks/doc.books#partition=0"));
        // A short last chunk of one file and the next file's chunk get their own partitions.
        assertRun(runAndCollect(variant(DIR + "json-streams.xml", "value=\"2\"", "value=\"3\"", "json-chunks", "json-chunks3")), "FINISHED");
        // With chunks of 3, partition 0 still holds just those two titles, so a chunk does not
        // reach into the next file's elements.
        assertEquals("[{\"title\":\"Beloved\"},{\"title\":\"Ivanhoe\"}]", read("json-chunks3/doc.books#partition=0"));
        assertTrue(read("json-chunks3/doc.books#partition=1").contains("Ulysses"));
        assertRun(runAndCollect(variant(DIR + "json-elements.xml", "(shelf|desk)", "broken")), "FAILURE", "00000012.msg: split");
    }

    @Test
    void xmlElementsAreSplitInChunks() throws Exception {
        // The element split prints dom4j elements under a path-and-partition name.
        assertRun(runAndCollect(DIR + "xml-elements.xml"), "FINISHED", "/shelf/book#partition=1 | [org.dom4j.tree.DefaultElement");
        assertRun(runAndCollect(DIR + "xml-streams.xml"), "FINISHED", "location=lfs://local/target/docs-out/xml-chunks/book, count=-1");
        assertTrue(read("xml-chunks/book#partition=1").contains("<book>Ulysses</book>"));
        assertRun(runAndCollect(variant(DIR + "xml-streams.xml", "(shelf|desk)", "broken")), "FAILURE", "00000012.msg: split");
    }

    @Test
    void imagesAreExtractedMeasuredAndTyped() throws Exception {
        String[] run = runAndCollect(DIR + "images.xml");
        assertRun(run, "FINISHED", "console: streamName:\"lfs://local/target/docs-in/alpha.docx#partition\\u003dimage1.png\"",
                "streamName:\"lfs://local/target/docs-in/two.pdf#partition\\u003dIm1.png\"");
        // The PNG written by DocumentFiles at 40 by 30 must be reported with that width, height
        // and type in its stream metadata.
        assertTrue(run[1].matches("(?s).*red\\.png\",dataStream.*streamMetas:\\{\\s*\"width\": 40,\\s*\"height\": 30,\\s*\"type\": \"image/png\".*"), run[1]);
        // a PDF's image is decoded and written as the PNG its name says
        assertTrue(run[1].matches("(?s).*Im1\\.png\",dataStream[^}]*\"width\": 24,[^}]*\"height\": 24.*"), run[1]);
        // A PDF's images outlive their document, which a collection closes once nothing holds it.
        Thread collector = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                System.gc();
                System.runFinalization();
            }
        });
        collector.start();
        try {
            // Each of three runs must still output two.pdf's image while collections are forced.
            for (int i = 0; i < 3; i++) {
                assertRun(runAndCollect(variant(DIR + "images.xml", "red\\.png|", "")), "FINISHED", "two.pdf#partition\\u003dIm1.png");
            }
        } finally {
            // Runs in finally, so the thread stops even when an assertion fails.
            collector.interrupt();
        }
        // Run on broken.pdf alone, the type operator is still expected to reach FINISHED.
        assertRun(runAndCollect(variant(DIR + "images.xml", "(red\\.png|two\\.pdf|alpha\\.docx)", "broken\\.pdf")), "FINISHED",
                "id=type, parent=process, alias=type, state=FINISHED, duration");
    }

    @Test
    void htmlRowsGetTheirTextAndXhtml() throws Exception {
        assertRun(runAndCollect(DIR + "html.xml"), "FINISHED", "htmlMeta:\"one two\"",
                "\\u003cp\\u003eHello \\u003cb\\u003eworld\\u003cbr /\\u003e\\u003c/b\\u003e\\u003c/p\\u003e");
        // A column name that is not in the input leads to index -1 on the row of 2 columns.
        assertRun(runAndCollect(variant(DIR + "html.xml", "columnName\" value=\"html\"", "columnName\" value=\"body\"")), "FAILURE",
                "ArrayIndexOutOfBoundsException: Index -1 out of bounds for length 2");
        // Renaming the dataSet parameter leaves the table parameter unset, and the run fails on
        // that null.
        assertRun(runAndCollect(variant(DIR + "html.xml", "\"dataSet\"", "\"rows\"")), "FAILURE", "because \"tableParameter\" is null");
    }

    @Test
    void textBlocksBecomeRows() throws Exception {
        // Each text block becomes one row with a person and a town.
        assertRun(runAndCollect(DIR + "blocks.xml"), "FINISHED", "console: person:\"Ada\",town:\"London\"",
                "console: person:\"Alan\",town:\"Wilmslow\"", "console: person:\"Grace\",town:\"Arlington\"");
        assertRun(runAndCollect(variant(DIR + "blocks.xml", "columnName\" value=\"text\"", "columnName\" value=\"body\"")), "FAILURE",
                "ArrayIndexOutOfBoundsException: Index -1 out of bounds for length 1");
    }
}
