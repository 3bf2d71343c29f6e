/*
 * Starts debug tasks through the node and drives each engine with call commands on the node shell,
 * checking the text each call returns. debugRun must come first, because it reads the engine id
 * from the start line, and every later call is addressed by that id. Breakpoints hold a port's
 * batch until resume or resumeAll, so tests poll isBreaked through awaitBreak before reading the
 * held data. Each test ends by waiting on the task's final state.
 */
package org.gardavan.oyez.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Debug runs (type=oyez.debug) driven as the debugger does: "call <engineId> <method> [json]" on the node shell. */
class DebugNodeTest {
    static final String TWO_BATCHES = "src/test/resources/graphs/debugger/two-batches.xml";
    static final String FIVE_ROWS = "examples/generator-to-console.xml";
    /**
     * The JSON address of gen's outport is reused as a breakpoint and as the key for data and
     * feature-state queries.
     */
    static final String GEN_OUT = "{\"operatorId\":\"gen\",\"portName\":\"outport\"}";

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /** Runs a debug task; returns {taskId, engineId} (the engine id the node log's start line reports). */
    static String[] debugRun(String graph) throws Exception {
        String taskId = OyezNodeHarness.run(graph, "type=oyez.debug", "ctx.rowBatchSize=5");
        // The pattern matches this task's start line and captures its engine id in group 1.
        String started = "Process started: job=\\w+, task=" + taskId + ", engine=(\\w+), trackable=true, debuggable=true";
        // Waits for the line before matching, because the output may not hold it yet. Without the
        // line, find() fails and group(1) throws IllegalStateException.
        assertTrue(OyezNodeHarness.awaitOutput(started));
        Matcher m = Pattern.compile(started).matcher(OyezNodeHarness.output());
        m.find();
        return new String[] {taskId, m.group(1)};
    }

    static String call(String engineId, String methodAndArgs) throws Exception {
        // The shell answer arrives as lines and is joined with newlines, so one-line answers
        // compare as plain strings.
        return String.join("\n", OyezNodeHarness.shell("call " + engineId + " " + methodAndArgs));
    }

    static void awaitBreak(String engineId) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds in all. The assertion after the loop
        // fails if the engine has still not stopped at a breakpoint.
        for (int i = 0; i < 100 && !call(engineId, "isBreaked").equals("true"); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", call(engineId, "isBreaked"));
    }

    /** Waits until the engine thread has registered "gen" (its ports' interceptors come first), which follows the start line. */
    static void awaitOperators(String engineId) throws Exception {
        // Asking for gen's feature states answers with ERROR until gen is registered. After about
        // 10 seconds the loop gives up without failing.
        for (int i = 0; i < 100 && call(engineId, "getFeatureStatesByBreakpoint " + GEN_OUT).startsWith("ERROR"); i++) {
            Thread.sleep(100);
        }
    }

    static String sourceOf(String taskId) throws Exception {
        // Finds the first sources line that contains the task id and returns its first
        // comma-separated field. orElseThrow throws NoSuchElementException when no line matches.
        return OyezNodeHarness.shell("showAllEngSources").stream().filter(l -> l.contains(taskId))
                .findFirst().orElseThrow().split(", ")[0];
    }

    @Test
    void breakpointHoldsTheFlowUntilResumed() throws Exception {
        String[] run = debugRun(TWO_BATCHES);
        String e = run[1];
        // The source line lists the debug type, the task id and the graph file, with null in the
        // last field.
        assertTrue(OyezNodeHarness.shell("showAllEngSources").contains(sourceOf(run[0]) + ", oyez.debug, " + run[0] + ", two-batches.xml, null"));
        // addBreakpoints answers with the number added, 2. Adding gen's outport again answers
        // false, and removing the console breakpoint answers true.
        assertEquals("2", call(e, "addBreakpoints [" + GEN_OUT + ",{\"operatorId\":\"console\",\"portName\":\"inport\"}]"));
        assertEquals("false", call(e, "addBreakpoint " + GEN_OUT));
        assertEquals("true", call(e, "removeBreakpoint {\"operatorId\":\"console\",\"portName\":\"inport\"}"));
        // Nothing is held until resumeAll releases the flow.
        assertEquals("false", call(e, "isBreaked"));
        assertEquals("OK", call(e, "resumeAll"));
        awaitBreak(e);
        List<String> shown = OyezNodeHarness.shell("showEngSource " + sourceOf(run[0]));
        assertTrue(shown.containsAll(List.of("Breaked: true", "Breaked at gen.outport")), shown.toString());
        assertTrue(call(e, "getBreakedpoints").startsWith("[{\"operatorId\":\"gen\",\"portName\":\"outport\""));
        // With five rows a batch, the first held batch is rows 0 to 4.
        assertTrue(call(e, "getDataByBreakpoint " + GEN_OUT).endsWith(
                "\"rows\":[[0,\"data0\"],[1,\"data1\"],[2,\"data2\"],[3,\"data3\"],[4,\"data4\"]]}"));
        // The feature state at the breakpoint reports the same 5 generated rows.
        assertEquals("[{\"name\":\"Generated Data Size\",\"dataType\":\"Long\",\"value\":5}]",
                call(e, "getFeatureStatesByBreakpoint " + GEN_OUT));
        // Resuming only this breakpoint lets the first batch go, and the second batch of
        // two-batches.xml stops at it again.
        assertEquals("OK", call(e, "resume " + GEN_OUT));
        awaitBreak(e);
        // With every breakpoint removed, resumeAll lets the task finish, and wait with 10 answers
        // the final state.
        assertEquals("OK", call(e, "removeAllBreakpoints"));
        assertEquals("[]", call(e, "getAllBreakpoints"));
        assertEquals("OK", call(e, "resumeAll"));
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));
    }

    @Test
    void conditionBreaksOnlyOnMatchingRows() throws Exception {
        String[] run = debugRun(FIVE_ROWS);
        // A condition that is cut short is refused at once with the engine's error.
        assertTrue(call(run[1], "addBreakpoint {\"operatorId\":\"gen\",\"portName\":\"outport\",\"condition\":\"col1 >=\"}")
                .startsWith("ERROR org.gardavan.sengee.exception.SengeeRuntimeException: Invalid condition 'col1 >='!"));
        // With col1 >= 3 the held data keeps only the matching rows 3 and 4 of the five.
        call(run[1], "addBreakpoint {\"operatorId\":\"gen\",\"portName\":\"outport\",\"condition\":\"col1 >= 3\"}");
        call(run[1], "resumeAll");
        awaitBreak(run[1]);
        assertTrue(call(run[1], "getDataByBreakpoint " + GEN_OUT).endsWith("\"rows\":[[3,\"data3\"],[4,\"data4\"]]}"));
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));

        run = debugRun(FIVE_ROWS);
        // An equality condition holds just row 1.
        call(run[1], "addBreakpoint {\"operatorId\":\"gen\",\"portName\":\"outport\",\"condition\":\"col1 = 1\"}");
        call(run[1], "resumeAll");
        awaitBreak(run[1]);
        assertTrue(call(run[1], "getDataByBreakpoint " + GEN_OUT).endsWith("\"rows\":[[1,\"data1\"]]}"));
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));

        run = debugRun(FIVE_ROWS);
        // The five rows hold data0 to data4, so col2 = 'data9' never fires and the task finishes
        // without any awaitBreak.
        call(run[1], "addBreakpoint {\"operatorId\":\"gen\",\"portName\":\"outport\",\"condition\":\"col2 = 'data9'\"}");
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));
    }

    @Test
    void cachepointKeepsTheOutputForDebugCacheOperator() throws Exception {
        String[] run = debugRun(FIVE_ROWS);
        // Cachepoints on gen can be added only after gen is registered, so this waits first. An
        // unknown operator answers false.
        awaitOperators(run[1]);
        assertEquals("false", call(run[1], "addCachepoint {\"operatorId\":\"nosuch\",\"cacheId\":\"c1\"}"));
        // Adding and then removing c0 leaves the list empty, so c1 is the only cachepoint listed
        // next.
        assertEquals("true", call(run[1], "addCachepoint {\"operatorId\":\"gen\",\"cacheId\":\"c0\"}"));
        assertEquals("true", call(run[1], "removeCachepoint {\"operatorId\":\"gen\",\"cacheId\":\"c0\"}"));
        assertEquals("[]", call(run[1], "getAllCachepoints"));
        assertEquals("true", call(run[1], "addCachepoint {\"operatorId\":\"gen\",\"cacheId\":\"c1\"}"));
        assertEquals("[{\"operatorId\":\"gen\",\"cacheId\":\"c1\"}]", call(run[1], "getAllCachepoints"));
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));

        // In the replay graph, the cache operator with alias replay must finish having sent one
        // packet of 5 rows.
        run = debugRun("src/test/resources/graphs/debugger/cache-replay.xml");
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));
        assertTrue(OyezNodeHarness.awaitOutput("Operator finished: task=" + run[0]
                + ", id=cache, parent=process, alias=replay, state=FINISHED, .*outport\\[packets=1, rows=5,"));
    }

    @Test
    void debugListenerReceivesTheEngineLog() throws Exception {
        String[] run = debugRun(FIVE_ROWS);
        // After the listener is set, the callbacks shell command for this engine lists what was
        // delivered to it once the task has ended.
        assertEquals("OK", call(run[1], "setDebugListener callback"));
        call(run[1], "addBreakpoint " + GEN_OUT);
        call(run[1], "resumeAll");
        awaitBreak(run[1]);
        call(run[1], "resumeAll");
        assertEquals("FINISHED", OyezNodeHarness.task("wait " + run[0] + " 10"));
        String lines = String.join("\n", OyezNodeHarness.shell("callbacks " + run[1]));
        // The break is reported once, with onBreakTimes 1.
        assertTrue(lines.contains("onBreak {\"operatorId\":\"gen\",\"portName\":\"outport\",\"enabled\":true,\"onBreakTimes\":1}"), lines);
        // Log lines from the gen operator and the engine's final state line also reach the
        // listener.
        assertTrue(lines.contains("[gen:generator] PEL") && lines.contains("Operator start running!"), lines);
        assertTrue(lines.contains("notify breakpoint: gen:outport"), lines);
        assertTrue(lines.contains("Finally finished process, state:FINISHED"), lines);
    }

    @Test
    void stopReleasesTheEngineAndItsBreakpoints() throws Exception {
        String[] run = debugRun(TWO_BATCHES);
        String source = sourceOf(run[0]);
        call(run[1], "addBreakpoint " + GEN_OUT);
        call(run[1], "resumeAll");
        awaitBreak(run[1]);
        // stop answers OK followed by the task id. The held task then ends as TERMINATED rather
        // than FINISHED.
        assertEquals("OK " + run[0], OyezNodeHarness.task("stop " + run[0]));
        assertEquals("TERMINATED", OyezNodeHarness.task("wait " + run[0] + " 10"));
        // Once the engine service is gone, a call to it fails with the message that no service has
        // that id.
        assertEquals("ERROR There is no service named '" + run[1] + "'!", call(run[1], "getAllBreakpoints"));
        // The source line stays listed with oyez.debug, but its other three fields now read n/a.
        assertTrue(OyezNodeHarness.shell("showAllEngSources").contains(source + ", oyez.debug, n/a, n/a, n/a"));
        // gen, which was held at its breakpoint when the task stopped, also finishes as
        // TERMINATED.
        assertTrue(OyezNodeHarness.awaitOutput("Operator finished: task=" + run[0] + ", id=gen, .*state=TERMINATED"));
    }
}
