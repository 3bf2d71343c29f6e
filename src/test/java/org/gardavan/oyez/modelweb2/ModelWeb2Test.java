/*
 * Runs the second set of model graphs through the node against an HTTPS model API server started
 * once on port 51901. Its accepted credentials include a plain key, two id/secret strings and a
 * service account file under DIR, so each graph's authentication has a credential the server
 * accepts. Each test checks a finished run's output lines and token accounting. It then reruns a
 * variant with a changed credential name, model, address or part type and expects FAILURE with the
 * message that operator's path produces.
 */
package org.gardavan.oyez.modelweb2;

import static org.gardavan.oyez.node.OyezNodeHarness.count;
import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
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
        // The credential set mixes formats, including a path to a JSON file, so each graph's
        // signing or token scheme finds its own credential accepted.
        server = new ModelApiServer("conf/modelapi/server.p12", "oyezmodelapi",
                Set.of("sk-oyez-local-0001", "AKIDoyez0001:hunyuan-secret-0001", "oyez0001.zhipusecret0001",
                        DIR + "vertex-sa.json"),
                new File("target/modelapi"));
        // Listening before the harness starts, so no graph reaches a closed port.
        server.listen(51901);
        OyezNodeHarness.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs a graph (3 rows a batch unless props say otherwise), waits, and returns its state and output. */
    static String[] run(String graph, String... props) throws Exception {
        // An empty props array means 3 rows a batch; given props replace that default entirely.
        props = props.length == 0 ? new String[] {"ctx.rowBatchSize=3"} : props;
        return runAndCollect(graph.contains("/") ? graph : DIR + graph, props);
    }

    @Test
    void hunYuanSignsEachRequest() throws Exception {
        String[] run = run("hunyuan.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"",
                "embedding-out: id:\"Write one line about data1 in the garden.\",embedding:[",
                "consumer=generator, accountId=hunyuan, account=textGenerator.total, amount=16",
                "consumer=embedding, accountId=hunyuan, account=textEmbedding.total, amount=8");
        // a SecretKey the API does not hold: both signatures are refused, each in its API's error shape (one
        // operator's failure ends the task before the other asks, so each is revoked in its own run)
        String held = "value=\"hunyuan\"/></parametergroup>\n      <parameter name=";
        // held and revoked each end with the opening of the next parameter, so appending that
        // parameter's name selects exactly one auth reference in the XML: the one before
        // temperature or the one before idColumn.
        String revoked = "value=\"hunyuan-revoked\"/></parametergroup>\n      <parameter name=";
        // Revokes only the reference followed by temperature, leaving the other operator's
        // credential intact.
        run = run(variant(DIR + "hunyuan.xml", held + "\"temperature\"", revoked + "\"temperature\""));
        assertRun(run, "FAILURE", "Authorization failed: the signature does not match the secret_id's key.");
        // Revokes only the reference followed by idColumn, a separate run because one failure ends
        // the task.
        run = run(variant(DIR + "hunyuan.xml", held + "\"idColumn\"", revoked + "\"idColumn\""));
        assertRun(run, "FAILURE", "The provided credentials could not be validated.");
    }

    @Test
    void dashScopeGeneratesChatsAndEmbeds() throws Exception {
        String[] run = run("dashscope.xml");
        // The three rows give three generator prompt lines.
        assertEquals(3, count(run[1], "generator-out: prompt:"), run[1]);
        assertRun(run, "FINISHED", "chat-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "embedding-out: id:\"Write one line about data2 in the garden.\",embedding:[",
                "account=conversation.input, amount=12", "account=conversation.input, amount=44",
                "consumer=generator, accountId=dashscope, account=textGenerator.output, amount=8");
        // Swapping in a key the server does not accept yields a 401 response.
        assertRun(run(variant(DIR + "dashscope.xml", "\"dashscope\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
    }

    @Test
    void dashScopeInferencerRunsTheReActAgent() throws Exception {
        // the model calls the first tool, then answers once the call comes back
        String[] run = run("dashscope-agent.xml", "ctx.rowBatchSize=1");
        // ctxIn's two packets and two rows count what reached that port over the whole run with
        // one row a batch.
        assertRun(run, "FINISHED", "\"message\": \"How many legs have 2 spiders?\"",
                "\"message\": \"Final Answer: the function calculator returned nothing.\"",
                "ctxIn[packets=2, rows=2", "account=inferencer.input, amount=30");
        // An empty model name draws a 400 response from the server.
        assertRun(run(variant(DIR + "dashscope-agent.xml", "name=\"modelName\" value=\"qwen-max\"", "name=\"modelName\" value=\"\""),
                "ctx.rowBatchSize=1"), "FAILURE", "Invalid response code is '400'");
    }

    @Test
    void zhiPuSignsItsTokens() throws Exception {
        String[] run = run("zhipu.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data0 in the garden.\",text:\"Write one line about data0 in the garden.\"",
                "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Gardener: Write one line about data2 in the garden.\"",
                "embedding-out: id:\"Write one line about data1 in the garden.\",embedding:[",
                "consumer=chat, accountId=zhipu, account=textGenerator.input, amount=42");
        assertRun(run(variant(DIR + "zhipu.xml", "\"zhipu\"", "\"zhipu-revoked\"")), "FAILURE",
                "Authorization token is invalid: The Token's Signature resulted invalid");
        // variant takes find/replace pairs: this call turns the embed-column graph into one with a
        // different embedding operator class, proxy settings name and auth reference, three
        // replacements at once.
        assertRun(run(variant(DIR + "embed-column.xml", "BaiChuanTextEmbedding", "ZhiPuTextEmbedding",
                "modelApi2Proxy", "modelApiProxy2", "\"baichuan\"", "\"zhipu\"")), "FINISHED",
                "consumer=embed, accountId=zhipu, account=textGenerator.input, amount=2");
    }

    @Test
    void claudeCompletesAndChats() throws Exception {
        String[] run = run("claude.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"",
                "account=conversation.input, amount=14", "account=conversation.input, amount=46");
        // the system prompt in the "system" role: the messages API refuses it
        assertRun(run(variant(DIR + "claude.xml", "<parameter name=\"system\" value=\"assistant\"/>", "")), "FAILURE",
                "Invalid response code is '400'");
    }

    @Test
    void ollamaAnswersAtItsAddress() throws Exception {
        String[] run = run("ollama.xml");
        // Three rows give three generator prompt lines.
        assertEquals(3, count(run[1], "generator-out: prompt:"), run[1]);
        assertRun(run, "FINISHED", "chat-out: prompt:\"Write one line about data2 in the garden.\",text:\"Write one line about data2 in the garden.\"");
        // Pointing the address at a port nothing listens on gives a refused connection.
        assertRun(run(variant(DIR + "ollama.xml", "127.0.0.1:51901", "127.0.0.1:51949")), "FAILURE", "Connection refused");
    }

    @Test
    void vertexAIUsesServiceAccountTokens() throws Exception {
        String[] run = run("vertex.xml");
        assertRun(run, "FINISHED", "generator-out: prompt:\"Write one line about data0 in the garden.\",text:\"Write one line about data0 in the garden.\"",
                "gemini-out: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "embedding-out: id:\"Write one line about data2 in the garden.\",embedding:[",
                "consumer=gemini, accountId=vertex-test, account=textGenerator.total, amount=16");
        // a key the token endpoint does not know: no token
        assertRun(run(variant(DIR + "vertex.xml", "\"vertex-test\"", "\"vertex-test-unknown\"")), "FAILURE",
                "Can not get the access token of auth settings 'vertex-test-unknown': Error getting access token for service account: 400 Error", "invalid_grant");
    }

    @Test
    void vertexAIGeminiReadsImages() throws Exception {
        String[] run = run("vertex-mm.xml", "ctx.rowBatchSize=1");
        // Each expected part shows its media type, byte length and the text read from the image.
        assertRun(run, "FINISHED", "[image/png, 3711 bytes: INVOICE 2041 Total 318 EUR]",
                "[image/png, 3071 bytes: Meeting moved to Friday]");
        // video parts need their offsets
        assertRun(run(variant(DIR + "vertex-mm.xml", "image/png", "video/mp4"), "ctx.rowBatchSize=1"), "FAILURE",
                "Parameter 'startOffset' has no value!");
    }
}
