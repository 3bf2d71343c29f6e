/*
 * Starts the node once, then runs each script operator graph and checks its final state and
 * console lines. Failure cases are built by variant(), which rewrites text in the graph file, such
 * as renaming the entry function, pointing at a missing key or column, or swapping the generator.
 */
package org.gardavan.oyez.script;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The script operators (Python through the jep stand-in, JavaScript, Botu, spaCy, PaddleOCR), run through the node. */
class ScriptOperatorsTest {
    static final String DIR = "src/test/resources/graphs/script/";

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    @Test
    void pythonScriptHandsEachRowToProcessRow() throws Exception {
        // This graph is taken from the examples rather than from DIR.
        String graph = "examples/python-script.xml";
        assertRun(runAndCollect(graph, "ctx.rowBatchSize=2"), "FINISHED", "console: id:0,text:\"DATA0\",length:5",
                "console: id:30,text:\"DATA1\",length:5");
        // The rewrite defines processRows, which gets the whole batch, and renames the old
        // processRow to unused. With batch size 3, id is len(rows) = 3 and text is the
        // java.version read inside the script, which must equal this JVM's value. length is null
        // because the new row leaves that column out.
        assertRun(runAndCollect(variant(graph, "def processRow(row, dataListener):", "from java.lang import System\n"
                + "def processRows(rows, dataListener):\n"
                + "    dataListener.onData(\"dataOut\", [{\"id\": len(rows), \"text\": System.getProperty(\"java.version\")}])\n"
                + "def unused(row, dataListener):"), "ctx.rowBatchSize=3"), "FINISHED",
                "console: id:3,text:\"" + System.getProperty("java.version") + "\",length:null");
        // Without a processRow function, the graph fails with a format error.
        assertRun(runAndCollect(variant(graph, "def processRow", "def handle")), "FAILURE", "Invalid script format!");
        assertRun(runAndCollect(variant(graph, "row[\"col2\"]", "row[\"col9\"]")), "FAILURE", "jep.JepException: KeyError: 'col9'");
    }

    @Test
    void javascriptHandsEachRowToProcessRow() throws Exception {
        String graph = DIR + "javascript.xml";
        assertRun(runAndCollect(graph, "ctx.rowBatchSize=2"), "FINISHED", "console: id:10,text:\"DATA1\",length:5");
        // a dependency's functions are defined before the script runs
        assertRun(runAndCollect(variant(graph, "row.col2.toUpperCase()", "shout(row.col2)", "<head><parameter name=\"path\"/></head>",
                "<head><parameter name=\"path\"/></head><row><parameter name=\"path\" value=\"" + DIR + "shout.js\"/></row>"),
                "ctx.rowBatchSize=2"), "FINISHED", "console: id:10,text:\"DATA1!\",length:5");
        assertRun(runAndCollect(variant(graph, "function processRow", "function handleRow")), "FAILURE", "Invalid script format!");
    }

    @Test
    void botuScriptReportsItsRulesRows() throws Exception {
        String graph = DIR + "botu.xml";
        String[] run = runAndCollect(graph, "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "console: id:1,text:\"row-data1\"", "console: id:3,text:\"big data1\"");
        // This holds only if the row with id 1 never carries the "big" text and no id 1 line
        // directly follows the "big data1" line.
        assertTrue(!run[1].contains("big data1\"\nconsole: id:1,") && !run[1].contains("id:1,text:\"big"), run[1]);
        // The new script maps a field size that the dataOut schema does not have.
        String script = Base64.getEncoder().encodeToString("dataOut: id = ${col1}, size = ${col2}".getBytes());
        // The replacement ends the attribute after the new script and opens a dummy attribute x,
        // so the rest of the graph's original encoded value is moved into x.
        assertRun(runAndCollect(variant(graph, "IyBl", script + "\" x=\"")), "FAILURE", "Schema 'dataOut' has no field named 'size'!");
    }

    @Test
    void spacyExtractorFindsTermsAndEntities() throws Exception {
        String graph = DIR + "spacy.xml";
        String[] run = runAndCollect(graph, "ctx.rowBatchSize=3");
        assertRun(run, "FINISHED");
        // Whitespace is removed so the JSON checks ignore formatting, which is why the entities
        // read "BobJones" and "AcmeCorp".
        String rows = run[1].replaceAll("\\s+", "");
        // Offsets count characters in the sentence: "Alice Smith met " has 16, so "Bob Jones"
        // spans 16 to 25.
        assertTrue(rows.contains("{\"entity\":\"BobJones\",\"type\":\"PERSON\",\"start\":16,\"end\":25}"), rows);
        assertTrue(rows.contains("{\"entity\":\"AcmeCorp\",\"type\":\"ORG\",\"start\":14,\"end\":23},{\"entity\":\"12\",\"type\":\"CARDINAL\",\"start\":30,\"end\":32},{\"entity\":\"Berlin\",\"type\":\"GPE\""), rows);
        // In "nothing to see here", "here" starts at character 15. The third sentence yields no
        // entities.
        assertTrue(rows.contains("{\"index\":3,\"term\":\"here\",\"start\":15}],text_entities:[]"), rows);
        assertRun(runAndCollect(variant(graph, "value=\"en\"", "value=\"zz\"")), "FAILURE", "OSError: [E050] Can't find model 'zz_core_web_trf'.");
        assertRun(runAndCollect(variant(graph, "value=\"text\"", "value=\"body\"")), "FAILURE", "There is no column named 'body'!");
    }

    @Test
    void paddleOcrExtractorReadsTheImagesText() throws Exception {
        String graph = DIR + "paddle-ocr.xml";
        assertRun(runAndCollect(graph, "ctx.rowBatchSize=2"), "FINISHED",
                "console: streamName:\"invoice.png\",content:\"INVOICE 2041\\nTotal 318 EUR\",length:26",
                "console: streamName:\"notice.png\",content:\"Meeting moved\\nto Friday\"");
        // $BrokenImages makes every row the unreadable broken.png.
        assertRun(runAndCollect(variant(graph, "$Images", "$BrokenImages")), "FAILURE", "Image file this is not an image cannot be read!");
    }
}
