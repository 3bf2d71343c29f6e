/*
 * Runs the control-flow graphs under src/test/resources/graphs/control through the node and checks
 * how rows move between operators. Checks that depend on order or counts read the run's second
 * element as the captured output and its third as the task id named in result lines. Graphs that
 * break a port rule are sent with task("run ..."), so the rejection appears in the node's answer
 * rather than in a run output.
 */
package org.gardavan.oyez.control;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Containers, triggers, the engine's error rules and the control operators, run through the node. */
class ControlFlowTest {
    static final String DIR = "src/test/resources/graphs/control/";

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    @Test
    void containersReportTheirResultPorts() throws Exception {
        String[] run = runAndCollect(DIR + "process-result.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "Process result: task=" + run[2] + ", port=result1");
        // The (?s) flag lets . cross line breaks. The pattern wants the first row [0, "data0"],
        // then exactly two rows of any content, then a fourth row starting 3, "data1".
        assertTrue(run[1].matches("(?s).*\"rows\": \\[\\s*\\[\\s*0,\\s*\"data0\"\\s*\\],(\\s*\\[[^\\]]*\\],){2}\\s*\\[\\s*3,\\s*\"data1\".*"), run[1]);
        // chain.xml runs with no batch size given, and the same row must print from both the inner
        // and the outer console.
        assertRun(runAndCollect(DIR + "chain.xml"), "FINISHED", "inner: col1:2,col2:\"data2\"", "outer: col1:2,col2:\"data2\"");
        run = runAndCollect(DIR + "api-graph.xml", "ctx.rowBatchSize=3");
        assertRun(run, "FINISHED", "Process result: task=" + run[2] + ", port=result,");
    }

    @Test
    void anOperatorWaitsForItsTrigger() throws Exception {
        String[] run = runAndCollect(DIR + "trigger.xml", "ctx.rowBatchSize=1");
        assertRun(run, "FINISHED", "console2: col1:0");
        // Checks the trigger order: the first operator's FINISHED line must appear before any
        // console2 output. Because console2 was asserted present just above, its index here is
        // never -1.
        assertTrue(run[1].indexOf("id=first, parent=process, alias=first, state=FINISHED") < run[1].indexOf("console2: "), run[1]);
        // Requiring FAILURE from a predecessor that succeeds leaves the condition unmet, so
        // console2 must never print.
        run = runAndCollect(variant(DIR + "trigger.xml", "SUCCESS", "FAILURE"), "ctx.rowBatchSize=1");
        assertRun(run, "FAILURE", "error=The pre-running condition is not activated");
        assertTrue(!run[1].contains("console2: "), run[1]);
        // SOMETIMES is not a StateActivationCondition constant, so the graph is refused.
        assertRun(runAndCollect(variant(DIR + "trigger.xml", "SUCCESS", "SOMETIMES")), "FAILURE",
                "No enum constant org.gardavan.oyez.op.StateActivationCondition.SOMETIMES");
    }

    @Test
    void taskPropertiesSetTheErrorRules() throws Exception {
        // Rows 1 and 3 lack a cell: two errors are ignored, one is not.
        assertRun(runAndCollect(DIR + "ragged-rows.xml", "ctx.rowBatchSize=4", "ctx.errIgnoreTimes=2"), "FINISHED",
                "[console(console)]: 3", "console: col1:2,col2:\"data2\"");
        // Allowing one error is not enough for the two short rows, so the console operator ends in
        // FAILURE.
        assertRun(runAndCollect(DIR + "ragged-rows.xml", "ctx.rowBatchSize=4", "ctx.errIgnoreTimes=1"), "FAILURE",
                "alias=console, state=FAILURE");
        // A block timeout of 1 ends the task as TIMEOUT, and the message names the stuck operator
        // slow.
        assertRun(runAndCollect(DIR + "blocked-action.xml", "ctx.threadBlockTimeout=1"), "TIMEOUT",
                "error=Blocked operators named:[slow]");
        // The saftyMode value is parsed as an enum, and FAST is not one of SaftyRunningMode's
        // constants.
        assertTrue(OyezNodeHarness.task("run " + DIR + "chain.xml ctx.saftyMode=FAST")
                .contains("No enum constant org.gardavan.oyez.op.SaftyRunningMode.FAST"));
    }

    @Test
    void ifElseAndSwitchRouteRowsToTheirBranches() throws Exception {
        // Each branch console prints only the rows its condition sends it: 1 goes to small, 2 and
        // 3 to middle, and 4 and 5 to other.
        assertRun(runAndCollect(DIR + "if-else.xml", "ctx.rowBatchSize=6"), "FINISHED", "small: col1:1,", "middle: col1:2,",
                "middle: col1:3,", "other: col1:4,", "other: col1:5,");
        // The graph stores the condition XML-escaped, so the text swapped is col1 &lt; 4. The
        // malformed col1 = = 4 fails, and the message carries the node and the expression.
        assertRun(runAndCollect(variant(DIR + "if-else.xml", "col1 &lt; 4", "col1 = = 4")), "FAILURE",
                "OperationRuntimeException: 00000003.msg: ifelse, col1 = = 4");
        // Renaming the columnSet parameter means it is never found, so the run fails on a null
        // columnSetParameter.
        assertRun(runAndCollect(variant(DIR + "if-else.xml", "\"columnSet\"", "\"cases\"")), "FAILURE", "because \"columnSetParameter\" is null");
        String[] run = runAndCollect(DIR + "switch.xml", "ctx.rowBatchSize=4");
        assertRun(run, "FINISHED", "zero: col1:0,", "two: col1:2,", "rest: col1:1,", "rest: col1:3,");
        // Rows 0 and 2 reach only their own cases and must never also appear under rest.
        assertTrue(!run[1].contains("rest: col1:0,") && !run[1].contains("rest: col1:2,"), run[1]);
        // A case column that doesn't exist is looked up as index -1, which fails the run.
        assertRun(runAndCollect(variant(DIR + "switch.xml", "value=\"col2\"", "value=\"col9\"")), "FAILURE", "Index -1 out of bounds");
    }

    @Test
    void watermarkGatePassesTheSignalledBatch() throws Exception {
        String[] run = runAndCollect(DIR + "watermark-gate.xml", "ctx.rowBatchSize=2");
        // With two rows a batch, ids 0 and 1 arrive together and are diverted, while ids 2 and 3
        // arrive together and pass.
        assertRun(run, "FINISHED", "diverted: id:0,", "diverted: id:1,", "passed: id:2,", "passed: id:3,");
        // Row 0 must not also pass the gate.
        assertTrue(!run[1].contains("passed: id:0,"), run[1]);
        // An extra declared input port breaks the gate's two-input limit, and the node refuses the
        // graph with its own wording.
        String answer = OyezNodeHarness.task("run " + variant(DIR + "watermark-gate.xml", "WatermarkGateController\"/>",
                "WatermarkGateController\"><port name=\"dataIn\" type=\"input\"/></node>"));
        assertTrue(answer.contains("Operator 'gate' should has only 2 input port!"), answer);
    }

    @Test
    void iterativeControllerLoopsEachSetThreeTimes() throws Exception {
        String[] run = runAndCollect(DIR + "iterative.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED");
        // Row 1 printing exactly three times shows that its set went through the loop three times.
        assertEquals(3, run[1].split("console: id:1,").length - 1, run[1]);
        // Two declared output ports break the loop's one-output limit.
        String answer = OyezNodeHarness.task("run " + variant(DIR + "iterative.xml", "<parameters><parameter name=\"iteration\"",
                "<port name=\"a\" type=\"output\"/><port name=\"b\" type=\"output\"/><parameters><parameter name=\"iteration\""));
        assertTrue(answer.contains("Operator 'loop' should has only 1 output port!"), answer);
    }

    @Test
    void singleRowSingleSetAndTimerGatePaceTheRows() throws Exception {
        String[] run = runAndCollect(DIR + "single-row.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "console: id:3,");
        // Counts the Read times lines: the run ends at id 3 and must show four of them.
        assertEquals(4, run[1].split("Read times").length - 1, run[1]);
        // Without console.idle = true the trigger expression is empty, and the run fails.
        assertRun(runAndCollect(variant(DIR + "single-row.xml", "console.idle = true", "")), "FAILURE", "The trigger is empty!");
        run = runAndCollect(DIR + "single-set.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "console: id:5,");
        // Six rows, ids 0 to 5, in sets of two give three Read times lines.
        assertEquals(3, run[1].split("Read times").length - 1, run[1]);
        // The whole timer-gated run must take longer than 2000 ms, measured from just before it
        // starts.
        long start = System.currentTimeMillis();
        run = runAndCollect(DIR + "timer-gate.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "console: id:5,");
        assertTrue(System.currentTimeMillis() - start > 2000);
        // A non-numeric cycle value fails, and the bad value appears in the message.
        assertRun(runAndCollect(variant(DIR + "timer-gate.xml", "\"cycle\" value=\"1\"", "\"cycle\" value=\"soon\"")), "FAILURE", "soon");
    }

    @Test
    void convertor2NDArrayRetypesArrayColumns() throws Exception {
        String[] run = runAndCollect(DIR + "ndarray.xml", "ctx.rowBatchSize=3");
        // The long array column vec is retyped to a one-dimensional NDArray of Long, while the
        // string array tags keeps its Array type.
        assertRun(run, "FINISHED", "\"type\": \"NDArray[Long;1]\"", "\"type\": \"Array[String]\"");
        // Naming the string array column instead is refused as an unsupported array type.
        assertRun(runAndCollect(variant(DIR + "ndarray.xml", "value=\"vec\"", "value=\"tags\"")), "FAILURE",
                "Unsupported array type 'Array[String]'!");
    }
}
