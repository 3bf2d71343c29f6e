/*
 * Drives the running node through its task port and shell. It checks that graphs run under the
 * stream and job-control source types, and that a program task runs a jar compiled during the test
 * and follows its exit code. It checks that reference operators either dispatch a job per row or
 * run a referenced graph, that sampling reports rows, and that the Python gateway port closes once
 * the node stops. Tests run in @Order sequence on the one node the harness shares across the JVM.
 * The last test stops that node, so it must stay last. Output is the node's whole accumulated log,
 * which is why most checks key on a task id.
 */
package org.gardavan.oyez.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Program tasks, the stream and job-control sources, job references, sampling and the Python gateway. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineTasksTest {
    /**
     * Graph folder resolved against the working directory, so tests must run from the project
     * root.
     */
    private static final String GRAPHS = "src/test/resources/graphs/tasks/";

    @BeforeAll
    static void startNode() throws Exception {
        // Returns at once while the node thread is alive, so every class in the JVM shares one
        // node; if an earlier class stopped it, a new node is started and the captured output is
        // kept.
        OyezNodeHarness.start();
    }

    /**
     * Starts the graph, then blocks on the task port's "wait <id> 60" and asserts its one-line
     * answer is the final state. It does not wait for the "Process finished" log line, so callers
     * that check that line poll with awaitOutput.
     */
    private static String runAndWait(String expectedState, String graph, String... properties) throws Exception {
        String taskId = OyezNodeHarness.run(graph, properties);
        assertEquals(expectedState, OyezNodeHarness.task("wait " + taskId + " 60"));
        return taskId;
    }

    @Test
    @Order(1)
    void streamAndJobCtrlSourcesTakeTasks() throws Exception {
        // The same graph runs once under each source type, picked by the type task property.
        for (String type : new String[] {"oyez.stream", "oyez.jobctrl"}) {
            String taskId = runAndWait("FINISHED", "examples/generator-to-console.xml", "type=" + type,
                    "ctx.rowBatchSize=2");
            // The finished line can be logged after the wait answer arrives, so it is polled (up
            // to 10 s) rather than read once.
            assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + taskId + ", state=FINISHED"));
        }
    }

    @Test
    @Order(2)
    void programTaskRunsTheCommandAndFollowsItsExit() throws Exception {
        // A tiny jar, compiled now, in the jar gate's lib folder.
        Path dir = Files.createTempDirectory("program");
        // Greeter prints "greeting <arg>" for each argument and exits with 3 when the first
        // argument is "fail", otherwise 0.
        Files.writeString(dir.resolve("Greeter.java"), "public class Greeter { public static void main(String[] a) {"
                + " for (String s : a) System.out.println(\"greeting \" + s);"
                + " System.exit(a[0].equals(\"fail\") ? 3 : 0); } }");
        // A result of 0 means the source compiled; the null streams send compiler messages to the
        // process's own streams, and this needs a JDK, not a bare JRE.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                dir.resolve("Greeter.java").toString()));
        // mainArchive names are looked up in this folder, as the logged execCommand below shows
        // with its .../oyezlib/greeter.jar path.
        Path lib = Paths.get("target/oyezwork/oyezlib");
        Files.createDirectories(lib);
        // The jar holds just Greeter.class at its root with no manifest, which is enough because
        // the command names the main class.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("greeter.jar")))) {
            jar.putNextEntry(new JarEntry("Greeter.class"));
            jar.write(Files.readAllBytes(dir.resolve("Greeter.class")));
        }
        // The quotes keep "Greeter one two" as one property value despite its spaces.
        runAndWait("FINISHED", "examples/generator-to-console.xml", "devLang=Java",
                "mainCommand=\"Greeter one two\"", "mainArchive=greeter.jar");
        // Without (?s), .* cannot cross a line break, so "greeting two" must be on the line right
        // after "greeting one".
        assertTrue(OyezNodeHarness.awaitOutput("greeting one\\n.*greeting two"));
        // Here (?s) lets .* span lines, and \S* stands for the absolute path before oyezlib, so
        // the command line must match up to its newline.
        assertTrue(OyezNodeHarness.output().matches(
                "(?s).*execCommand: java -cp /\\S*/oyezlib/greeter.jar Greeter one two\n.*"));

        String failed = runAndWait("FAILURE", "examples/generator-to-console.xml", "devLang=Java",
                "mainCommand=\"Greeter fail\"", "mainArchive=greeter.jar");
        // No (?s): the FAILURE state and "exited with 3!" must be on one log line.
        assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + failed
                + ", state=FAILURE.*exited with 3!"));

        // The task port is called directly because run() throws on any answer not starting with
        // "OK "; a missing jar is refused at start, with an ERROR answer.
        String answer = OyezNodeHarness.task("run examples/generator-to-console.xml devLang=Java mainCommand=Greeter"
                + " mainArchive=missing.jar");
        assertTrue(answer.matches("ERROR Task \\w+ failed to start: .*There is no jar 'missing.jar'.*"), answer);
    }

    @Test
    @Order(3)
    void jobReferenceDispatchesAJobPerRowAndTakesAFailingJobsState() throws Exception {
        // One row a batch under job control; the assertions below expect three rows, so three
        // dispatched jobs.
        String taskId = runAndWait("FINISHED", GRAPHS + "job-reference.xml", "type=oyez.jobctrl", "ctx.rowBatchSize=1");
        // The dispatch service logs each job after handing it on: wait for the third line.
        OyezNodeHarness.awaitOutput("(?s)(Job dispatched: process=action, task=\\w+, related task=" + taskId + ".*){3}");
        // Read once the third dispatch line is there, so all three jobs' lines are in this
        // snapshot.
        String out = OyezNodeHarness.output();
        for (int i = 0; i < 3; i++) {
            assertTrue(out.contains("Operator 'action:action-" + i + "' initialized!"), out);
        }
        // Each match captures a dispatched job's task id; keying on the related task id leaves out
        // jobs of earlier runs.
        Matcher matcher = Pattern.compile("Job dispatched: process=action, task=(\\w+), related task=" + taskId)
                .matcher(out);
        int jobs = 0;
        while (matcher.find()) {
            assertTrue(out.contains("Task id '" + matcher.group(1) + "' state changed: FINISHED"));
            jobs++;
        }
        // Exactly three, one job per row.
        assertEquals(3, jobs);

        String failing = runAndWait("FAILURE", GRAPHS + "job-reference-failing.xml", "type=oyez.jobctrl");
        // The parent ends FAILURE and its error names the referenced task's FAILURE state.
        assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + failing
                + ", state=FAILURE.*error=Referenced task \\w+ ended FAILURE"));
        assertTrue(OyezNodeHarness.output().contains("Operator 'action:action-7' initialized!"));
        assertTrue(OyezNodeHarness.output().contains("OperationRuntimeException: Action failed!"));
    }

    @Test
    @Order(4)
    void referenceExecutionRunsTheReferencedGraphPerRowIntoItsOutput() throws Exception {
        // Two rows a batch; the console check below expects 4 rows in 2 packets, i.e. 4 / 2 = 2
        // batches.
        String taskId = runAndWait("FINISHED", GRAPHS + "reference-execution.xml", "ctx.rowBatchSize=2");
        String out = OyezNodeHarness.output();
        // Both inner operators of the referenced graph must have started.
        assertTrue(out.contains("Operator 'inner:inner-data0' initialized!"), out);
        assertTrue(out.contains("Operator 'inner:inner-data1' initialized!"), out);
        assertTrue(out.matches("(?s).*Operator finished: task=" + taskId
                + ", id=console, .*inport\\[packets=2, rows=4,.*"), out);

        // A graph whose reference-execution operator has no referenced graph must fail the run,
        // not refuse to start it.
        String missing = runAndWait("FAILURE", GRAPHS + "reference-execution-missing.xml");
        assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + missing
                + ", state=FAILURE.*There is no referenced graph for operator 'norefexec'"));
    }

    @Test
    @Order(5)
    void implictSamplingReportsTheRowsOfItsConnectedPort() throws Exception {
        // The run is expected to end FAILURE even though its sampler reports rows first.
        String taskId = runAndWait("FAILURE", GRAPHS + "sampling.xml", "ctx.rowBatchSize=3");
        // The first three sampled rows are matched whole and the fourth only by its index, with
        // exactly two spaces before each row.
        assertTrue(OyezNodeHarness.awaitOutput("Samples reported: job=\\w+, task=" + taskId
                + ", operator=sampler, rows=4\\n  \\[0, data0\\]\\n  \\[1, data1\\]\\n  \\[2, data2\\]\\n  \\[3, "));
        assertTrue(OyezNodeHarness.output().contains("Sampling finished!"));

        // A sampler with no connected port fails the run with "Sampling port is null!".
        String unconnected = runAndWait("FAILURE", GRAPHS + "sampling-unconnected.xml");
        assertTrue(OyezNodeHarness.awaitOutput("Process finished: task=" + unconnected
                + ", state=FAILURE.*Sampling port is null!"));
    }

    @Test
    @Order(6)
    void pythonGatewayListensWhileTheLetIsOpen() throws Exception {
        // Port 45333 is the gateway's and must accept connections while the node runs.
        try (Socket socket = new Socket("127.0.0.1", 45333)) {
            assertTrue(socket.isConnected());
        }
        // Stops the shared node, so this test must stay last in the class.
        OyezNodeHarness.shell("stop");
        // Waits up to 20 s for OyezNode.main to return.
        OyezNodeHarness.mainThread().join(20000);
        assertFalse(OyezNodeHarness.mainThread().isAlive());
        // The gateway's listener may take a moment to let go of the port.
        for (int i = 0; i < 50 && canConnect(45333); i++) {
            Thread.sleep(100);
        }
        // Connecting with nothing listening throws ConnectException, an IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", 45333).close());
    }

    /**
     * True when a TCP connection to the local port succeeds; the socket is closed at once.
     */
    static boolean canConnect(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
