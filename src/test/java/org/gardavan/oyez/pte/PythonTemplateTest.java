package org.gardavan.oyez.pte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The python-template operators (HuggingFace pipelines, DeepFace, PaddleSpeech), run through the node: each starts its script, which talks to the let's py4j gateway. */
class PythonTemplateTest {
    static final String DIR = "src/test/resources/graphs/pte/";

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /** Runs a graph, waits, and returns its state followed by the node output of that run. */
    static String[] run(String graph, String... props) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph, props);
        String state = OyezNodeHarness.task("wait " + taskId + " 120");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    /** A copy of a graph with one text replaced, for the inputs the code rejects. */
    static String variant(String graph, String text, String replacement) throws Exception {
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        String xml = Files.readString(Path.of(graph));
        assertTrue(xml.contains(text), text);
        Files.writeString(copy, xml.replace(text, replacement));
        return copy.toString();
    }

    static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    @Test
    void textClassificationScoresEachText() throws Exception {
        String graph = DIR + "txt-classification.xml";
        assertRun(run(graph, "ctx.rowBatchSize=2"), "FINISHED", "console: id:\"t0\",label:\"POSITIVE\",score:0.731059",
                "console: id:\"t2\",label:\"NEGATIVE\"");
        assertRun(run(variant(graph, "value=\"text\"", "value=\"body\"")), "FAILURE", "There is no column named 'body'!");
    }
}
