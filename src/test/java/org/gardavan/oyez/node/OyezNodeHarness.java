package org.gardavan.oyez.node;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the node as a user does (OyezNode.main with the test properties) in this JVM, once for
 * all test classes, and talks to its shell and task port. Everything the node prints is kept.
 */
public final class OyezNodeHarness {
    public static final String PROPERTIES = "src/test/resources/node/test-node.properties";
    public static final int SHELL_PORT = 42023;
    public static final int TASK_PORT = 42570;

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Thread mainThread;

    private OyezNodeHarness() {
    }

    public static synchronized void start() throws Exception {
        if (mainThread != null && mainThread.isAlive()) {
            return;
        }
        if (mainThread == null) {
            PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    synchronized (OUTPUT) {
                        OUTPUT.write(b);
                    }
                    out.write(b);
                }
            }, true));
        }
        mainThread = new Thread(() -> OyezNode.main(new String[] {PROPERTIES}), "oyez-node-main");
        mainThread.start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // The shell opens last, after every component has started.
            try (Socket socket = new Socket("127.0.0.1", SHELL_PORT)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !mainThread.isAlive()) {
                    throw new IllegalStateException("The node did not start:\n" + output());
                }
                Thread.sleep(200);
            }
        }
    }

    public static Thread mainThread() {
        return mainThread;
    }

    public static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits up to 10 s for the node's output to hold a match of the pattern. */
    public static boolean awaitOutput(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 100; i++) {
            if (pattern.matcher(output()).find()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** One line to the task port; returns its one-line answer. */
    public static String task(String line) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", TASK_PORT)) {
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            writer.println(line);
            return reader.readLine();
        }
    }

    /** Runs a graph file with task properties and returns the task id. */
    public static String run(String graphFile, String... properties) throws IOException {
        String answer = task("run " + graphFile + " " + String.join(" ", properties));
        if (answer == null || !answer.startsWith("OK ")) {
            throw new IllegalStateException("run failed: " + answer);
        }
        return answer.substring(3).trim();
    }

    /** Runs a graph file, waits up to 120 s, and returns {its state, the node output of that run, its task id}. */
    public static String[] runAndCollect(String graphPath, String... properties) throws Exception {
        int from = output().length();
        String taskId = run(graphPath, properties);
        String state = task("wait " + taskId + " 120");
        awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, output().substring(from), taskId};
    }

    /** A temp copy of a graph file with each text of the pairs (each found in it) replaced by the next. */
    public static String variant(String graphPath, String... textReplacementPairs) throws IOException {
        String xml = Files.readString(Path.of(graphPath));
        for (int i = 0; i < textReplacementPairs.length; i += 2) {
            assertTrue(xml.contains(textReplacementPairs[i]), textReplacementPairs[i]);
            xml = xml.replace(textReplacementPairs[i], textReplacementPairs[i + 1]);
        }
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, xml);
        return copy.toString();
    }

    /** Asserts a run's state (from runAndCollect) and that its output holds each line. */
    public static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    /** One command to the node shell; returns its answer lines. */
    public static List<String> shell(String command) throws IOException {
        List<String> lines = new ArrayList<String>();
        try (Socket socket = new Socket("127.0.0.1", SHELL_PORT)) {
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            writer.println(command);
            String line;
            while ((line = reader.readLine()) != null && !line.equals(".")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** How many times the part stands in the text. */
    public static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
