/*
 * Checks the node as a user sees it: the shell's list of engine sources, a generator feeding the
 * console, a graph whose operator class is missing, showing and releasing a running task, and a
 * stop through the shell. Tests run in @Order sequence on the node shared by the harness, and
 * order 5 ends that node, so it has to stay last.
 */
package org.gardavan.oyez.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The node's start, its shell and a first graph, run as a user runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OyezNodeTest {

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    @Test
    @Order(1)
    void shellListsTheLetsEngineSources() throws Exception {
        // The shell's answer lines end before the "." terminator the harness strips, and the first
        // line is the column header.
        List<String> lines = OyezNodeHarness.shell("showAllEngSources");
        assertEquals("SourceId, SourceType, TaskId, GraphId, DevLang", lines.get(0));
        // The commas around "oyez" keep out the typed sources such as oyez.debug and oyez.jobctrl:
        // exactly two plain ones must exist.
        assertEquals(2, lines.stream().filter(l -> l.contains(", oyez, ")).count());
        assertTrue(lines.stream().anyMatch(l -> l.contains(", oyez.debug, ")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains(", oyez.jobctrl, ")), lines.toString());
    }

    @Test
    @Order(2)
    void generatorFeedsConsoleAndTheProcessFinishes() throws Exception {
        // Five rows in one batch.
        String taskId = OyezNodeHarness.run("examples/generator-to-console.xml", "ctx.rowBatchSize=5");
        // Without a timeout argument, the wait answer is the task's final state.
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + taskId));
        String out = OyezNodeHarness.output();
        // The generator writes col1 as 0..4 and col2 as data0..data4, one console line each.
        for (int i = 0; i < 5; i++) {
            assertTrue(out.contains(String.format("console: col1:%d,col2:\"data%d\"", i, i)), out);
        }
        // No sixth row may be printed anywhere in the node's log.
        assertFalse(out.contains("console: col1:5,"), out);
        assertTrue(out.contains("Process started: job="), out);
        assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + taskId + ", state=FINISHED"), out);
    }

    @Test
    @Order(3)
    void missingOperatorClassFailsAndTheNodeKeepsServing() throws Exception {
        // Called on the task port directly, because run() would throw on the ERROR answer.
        String answer = OyezNodeHarness.task("run src/test/resources/graphs/missing-class.xml");
        // Group 1 is the task id, which the node assigns even when the start fails.
        Matcher matcher = Pattern.compile("^ERROR Task (\\w+) failed to start: .*NoSuchOutputOperator").matcher(answer);
        assertTrue(matcher.find(), answer);
        assertEquals("FAILURE", OyezNodeHarness.task("wait " + matcher.group(1)));
        assertTrue(OyezNodeHarness.output().contains("build oyez engine failed!"));
        // A normal graph must still finish, so one failed build leaves the node serving.
        String taskId = OyezNodeHarness.run("examples/generator-to-console.xml", "ctx.rowBatchSize=5");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + taskId));
    }

    @Test
    @Order(4)
    void shellShowsAndReleasesARunningTask() throws Exception {
        // A slow generator with one row a batch keeps the task running while the shell inspects
        // it.
        String taskId = OyezNodeHarness.run("src/test/resources/graphs/slow-generator.xml", "ctx.rowBatchSize=1");
        // SourceId is the first field of each listing line, per the header checked earlier;
        // orElseThrow fails the test if the task is not listed.
        String source = OyezNodeHarness.shell("showAllEngSources").stream()
                .filter(l -> l.contains(taskId)).findFirst().orElseThrow().split(", ")[0];
        List<String> shown = OyezNodeHarness.shell("showEngSource " + source);
        assertTrue(shown.contains("TaskId:" + taskId), shown.toString());
        assertTrue(shown.contains("GraphId:slow-generator.xml"), shown.toString());
        // showGraph answers with the graph's XML lines, joined back here to search one parameter.
        String graph = String.join("\n", OyezNodeHarness.shell("showGraph " + source));
        assertTrue(graph.contains("<parameter name=\"interval\" value=\"200\"/>"), graph);
        assertEquals(List.of(String.format("Released engine source '%s' successed!", source)),
                OyezNodeHarness.shell("releaseEngSource " + source));
        // A released task ends TERMINATED rather than FINISHED.
        assertEquals("TERMINATED", OyezNodeHarness.task("wait " + taskId));
        // Once released, its source is gone from the listing.
        assertTrue(OyezNodeHarness.shell("showAllEngSources").stream().noneMatch(l -> l.contains(taskId)));
    }

    @Test
    @Order(5)
    void stopOnTheShellEndsTheNode() throws Exception {
        OyezNodeHarness.shell("stop");
        OyezNodeHarness.mainThread().join(20000);
        assertFalse(OyezNodeHarness.mainThread().isAlive());
        assertTrue(OyezNodeHarness.output().contains("Node 'testnode' stopped"));
    }
}
