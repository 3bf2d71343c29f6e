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
        return new String[] {state, OyezNodeHarness.output().substring(from), taskId};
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
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"",
                "embedding-out: id:\"Write one line about data1 in the garden.\",embedding:[",
                "consumer=generator, accountId=hunyuan, account=textGenerator.total, amount=16",
                "consumer=embedding, accountId=hunyuan, account=textEmbedding.total, amount=8");
        // a SecretKey the API does not hold: both signatures are refused, each in its API's error shape
        run = run(variant("hunyuan.xml", "\"hunyuan\"", "\"hunyuan-revoked\""));
        assertRun(run, "FAILURE", "Authorization failed: the signature does not match the secret_id's key.",
                "The provided credentials could not be validated.");
    }

    @Test
    void dashScopeGeneratesChatsAndEmbeds() throws Exception {
        String[] run = run("dashscope.xml");
        assertEquals(3, count(run[1], "generator-out: prompt:"), run[1]);
        assertRun(run, "FINISHED", "chat-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "embedding-out: id:\"Write one line about data2 in the garden.\",embedding:[",
                "account=conversation.input, amount=12", "account=conversation.input, amount=44",
                "consumer=generator, accountId=dashscope, account=textGenerator.output, amount=8");
        assertRun(run(variant("dashscope.xml", "\"dashscope\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
    }

    @Test
    void dashScopeInferencerRunsTheReActAgent() throws Exception {
        // the model calls the first tool, then answers once the call comes back
        String[] run = run("dashscope-agent.xml", "ctx.rowBatchSize=1");
        assertRun(run, "FINISHED", "\"message\": \"How many legs have 2 spiders?\"",
                "\"message\": \"Final Answer: the function calculator returned nothing.\"",
                "ctxIn[packets=2, rows=2", "account=inferencer.input, amount=30");
        assertRun(run(variant("dashscope-agent.xml", "name=\"modelName\" value=\"qwen-max\"", "name=\"modelName\" value=\"\""),
                "ctx.rowBatchSize=1"), "FAILURE", "Invalid response code is '400'");
    }

    @Test
    void zhiPuSignsItsTokens() throws Exception {
        String[] run = run("zhipu.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data0 in the garden.\",text:\"Write one line about data0 in the garden.\"",
                "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Gardener: Write one line about data2 in the garden.\"",
                "embedding-out: id:\"Write one line about data1 in the garden.\",embedding:[",
                "consumer=chat, accountId=zhipu, account=textGenerator.input, amount=42");
        assertRun(run(variant("zhipu.xml", "\"zhipu\"", "\"zhipu-revoked\"")), "FAILURE",
                "Authorization token is invalid: The Token's Signature resulted invalid");
    }

    @Test
    void claudeCompletesAndChats() throws Exception {
        String[] run = run("claude.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"",
                "account=conversation.input, amount=14", "account=conversation.input, amount=46");
        // the system prompt in the "system" role: the messages API refuses it
        assertRun(run(variant("claude.xml", "<parameter name=\"system\" value=\"assistant\"/>", "")), "FAILURE",
                "Invalid response code is '400'");
    }

    @Test
    void ollamaAnswersAtItsAddress() throws Exception {
        String[] run = run("ollama.xml");
        assertEquals(3, count(run[1], "generator-out: prompt:"), run[1]);
        assertRun(run, "FINISHED", "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"");
        assertRun(run(variant("ollama.xml", "127.0.0.1:51901", "127.0.0.1:51949")), "FAILURE", "Connection refused");
    }

    @Test
    void vertexAIUsesServiceAccountTokens() throws Exception {
        String[] run = run("vertex.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data0 in the garden.\",text:\"Write one line about data0 in the garden.\"",
                "gemini-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "embedding-out: id:\"Write one line about data2 in the garden.\",embedding:[",
                "consumer=gemini, accountId=vertex-test, account=textGenerator.total, amount=16");
        // a key the token endpoint does not know: no token
        assertRun(run(variant("vertex.xml", "\"vertex-test\"", "\"vertex-test-unknown\"")), "FAILURE",
                "Can not get the access token of auth settings 'vertex-test-unknown': Error getting access token for service account: 400 Error", "invalid_grant");
    }

    @Test
    void vertexAIGeminiReadsImages() throws Exception {
        String[] run = run("vertex-mm.xml", "ctx.rowBatchSize=1");
        assertRun(run, "FINISHED", "[image/png, 3711 bytes: INVOICE 2041 Total 318 EUR]",
                "[image/png, 3071 bytes: Meeting moved to Friday]");
        // video parts need their offsets
        assertRun(run(variant("vertex-mm.xml", "image/png", "video/mp4"), "ctx.rowBatchSize=1"), "FAILURE",
                "Parameter 'startOffset' has no value!");
    }
}
