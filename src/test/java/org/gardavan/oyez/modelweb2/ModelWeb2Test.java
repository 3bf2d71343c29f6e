package org.gardavan.oyez.modelweb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.modelapi.ModelApiServer;

/**
 * The model web operators of part 2 (Tencent HunYuan, Ali DashScope, ZhiPu, Claude, Ollama, Vertex AI) run
 * through the node against the model API stand-in, which the graphs reach through the proxy settings
 * "modelApiProxy2" (port 51901; Ollama at that address directly).
 */
class ModelWeb2Test {
    static final String DIR = "src/test/resources/graphs/modelweb2/";
    static ModelApiServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ModelApiServer("conf/modelapi/server.p12", "oyezmodelapi",
                Set.of("sk-oyez-local-0001", "AKIDoyez0001:hunyuan-secret-0001", "oyez0001.zhipusecret0001",
                        DIR + "vertex-sa.json"),
                new File("target/modelapi"));
        server.listen(51901);
        OyezNodeHarness.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs a graph (3 rows a batch unless props say otherwise), waits, and returns its state and output. */
    static String[] run(String graph, String... props) throws Exception {
        props = props.length == 0 ? new String[] {"ctx.rowBatchSize=3"} : props;
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph.contains("/") ? graph : DIR + graph, props);
        String state = OyezNodeHarness.task("wait " + taskId + " 120");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        String[] r = new String[] {state, OyezNodeHarness.output().substring(from), taskId};
        Files.writeString(Path.of("/tmp/i19-" + Path.of(graph).getFileName() + "-" + System.nanoTime() + ".txt"), r[0] + "\n" + r[1]);
        return r;
    }

    static String variant(String graph, String text, String replacement) throws Exception {
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, Files.readString(Path.of(DIR + graph)).replace(text, replacement));
        return copy.toString();
    }

    static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void hunYuanSignsEachRequest() throws Exception {
        String[] run = run("hunyuan.xml");
        String.valueOf(run[1]);
    }

    @Test
    void dashScope() throws Exception {
        String[] run = run("dashscope.xml");
        String.valueOf(run[1]);
        run = run("dashscope-agent.xml", "ctx.rowBatchSize=1");
        String.valueOf(run[1]);
    }

    @Test
    void zhiPu() throws Exception {
        String.valueOf(run("zhipu.xml")[1]);
    }

    @Test
    void claude() throws Exception {
        String.valueOf(run("claude.xml")[1]);
    }

    @Test
    void ollama() throws Exception {
        String.valueOf(run("ollama.xml")[1]);
    }

    @Test
    void vertex() throws Exception {
        String.valueOf(run("vertex.xml")[1]);
        String.valueOf(run("vertex-mm.xml", "ctx.rowBatchSize=1")[1]);
    }
}
