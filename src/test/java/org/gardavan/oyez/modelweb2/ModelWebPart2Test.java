/*
 * Starts a model API server on port 51950 and, for the length of the tests, replaces the JVM's
 * default proxy selector. The new selector sends connections for one host through that server as
 * an HTTP proxy and leaves every other URI to the earlier selector. Each test runs a graph at
 * three rows a batch and checks output lines, token amounts or written files. It then runs a
 * variant with a refused credential, a missing column or a wrong input file and expects FAILURE
 * with a given message. stop restores the earlier selector before the server shuts down.
 */
package org.gardavan.oyez.modelweb2;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.modelapi.ModelApiServer;

/**
 * BaiChuan, Cohere, MoonShot, Stability and Baidu operators, run through the node against the model
 * API stand-in (port 51950, the graphs' proxy settings "modelApi2Proxy"). Baidu's logins and token
 * refreshes connect directly (okhttp, the JVM's proxy selector): the selector sends aip.baidubce.com
 * to the stand-in while these tests run.
 */
class ModelWebPart2Test {
    static final String DIR = "src/test/resources/graphs/modelweb2/";
    static ModelApiServer server;
    /**
     * Read both by the custom selector's delegation and by the restore in stop.
     */
    static ProxySelector previous;

    @BeforeAll
    static void start() throws Exception {
        server = new ModelApiServer("conf/modelapi/server.p12", "oyezmodelapi", Set.of("sk-oyez-local-0001"),
                new File("target/modelapi"));
        server.listen(51950);
        // Saved before setDefault; read afterwards it would be the new selector itself, and select
        // would call itself without end.
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only an exact host match is redirected; calling equals on the literal also copes
                // with URIs whose host is null.
                return "aip.baidubce.com".equals(uri.getHost())
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 51950)))
                        : previous.select(uri);
            }

            // Nothing is done when a connection fails.
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        OyezNodeHarness.start();
    }

    @AfterAll
    static void stop() {
        // Restored first so the redirect does not outlive these tests, then the server stops.
        ProxySelector.setDefault(previous);
        server.stop();
    }

    /** Runs a graph of DIR (or a path) with 3 rows a batch. */
    static String[] run(String graph) throws Exception {
        // Unlike the other test classes' run, the batch size is fixed here and no properties can
        // be passed.
        return runAndCollect(graph.contains("/") ? graph : DIR + graph, "ctx.rowBatchSize=3");
    }

    @Test
    void baiChuanChatsGeneratesAndEmbeds() throws Exception {
        String[] run = run("baichuan.xml");
        // the conversation sends its history: more prompt tokens each time
        assertRun(run, "FINISHED", "chatout: prompt:\"The weather in data2 is good today\",text:\"The weather in data2 is good today\"",
                "genout: prompt:\"The weather in data1 is good today\",text:\"The weather in data1 is good today\"",
                "embout: id:\"The weather in data0 is good today\",embedding:[",
                "consumer=chat, accountId=baichuan, account=textGenerator.input, amount=35");
        // Cuts the output from the data0 embedding line onward, so the text up to the first ']' is
        // that embedding's list.
        String embedding = run[1].substring(run[1].indexOf("embout: id:\"The weather in data0"));
        // Splitting on commas gives one piece more than the numbers: the first piece is the id
        // text, which holds no comma, and "embedding:[" joins the first number, so 1025 pieces
        // mean 1024 values.
        assertEquals(1024, embedding.substring(0, embedding.indexOf(']')).split(",").length - 1);
        assertRun(run(variant(DIR + "baichuan.xml", "\"baichuan\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
        // the configured column, the third, is embedded: "Oslo, Norway" is two words
        assertRun(run("embed-column.xml"), "FINISHED", "embed-out: id:\"Ann\",embedding:[",
                "consumer=embed, accountId=baichuan, account=textGenerator.input, amount=2");
    }

    @Test
    void cohereEmbedsAndRanksBySharedWords() throws Exception {
        assertRun(run("cohere-embedding.xml"), "FINISHED", "embout: id:\"The weather in data2 is good today\",embedding:[",
                "consumer=embed, accountId=cohere, account=textEmbedding.input, amount=7");
        String[] run = run("cohere-rerank.xml");
        assertRun(run, "FINISHED", "rankout: prompt:\"The weather in data1 is good today\",rank:0.666",
                "rankout: prompt:\"The weather in data2 is good today\",rank:0.333");
        // The data1 row must be written before the data0 row, which checks the ordering as well as
        // the scores.
        assertTrue(run[1].indexOf("data1 is good today\",rank") < run[1].indexOf("data0 is good today\",rank"), run[1]);
        assertRun(run(variant(DIR + "cohere-rerank.xml", "\"cohere\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
    }

    @Test
    void moonShotKeepsTheHistory() throws Exception {
        assertRun(run("moonshot.xml"), "FINISHED",
                "console: prompt:\"Write one line about data1 in the garden.\",text:\"Write one line about data1 in the garden.\"",
                "account=conversation.input, amount=12", "account=conversation.input, amount=28",
                "account=conversation.input, amount=44");
        assertRun(run(variant(DIR + "moonshot.xml", "\"moonshot\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
    }

    @Test
    void stabilityWritesOneImageAPrompt() throws Exception {
        assertRun(run("stability.xml"), "FINISHED", "IO finished");
        for (int i = 0; i < 3; i++) {
            // Rows data0 to data2 each yield an image file named after their prompt.
            byte[] png = Files.readAllBytes(Path.of("target/modelweb2/images/The weather in data" + i + " is good today.png"));
            // Bytes 1 to 3 of a PNG file signature spell PNG in ASCII, so this checks the format
            // without decoding the image.
            assertEquals("PNG", new String(png, 1, 3));
        }
        assertRun(run(variant(DIR + "stability.xml", "name=\"columnName\" value=\"prompt\"", "name=\"columnName\" value=\"summary\"")),
                "FAILURE", "There is no column named 'summary'!");
    }

    @Test
    void baiduChatsGeneratesAndEmbedsWithItsToken() throws Exception {
        assertRun(run("baidu-chat.xml"), "FINISHED",
                "chatout: prompt:\"The weather in data2 is good today\",text:\"The weather in data2 is good today\"",
                "genout: prompt:\"The weather in data0 is good today\",text:\"The weather in data0 is good today\"",
                "embout: id:\"The weather in data1 is good today\",embedding:[",
                "consumer=chat, accountId=baidu, account=textGenerator.input, amount=35");
        assertRun(run(variant(DIR + "baidu-chat.xml", "\"baidu\"", "\"baidu-revoked\"")), "FAILURE",
                "Reason : Client authentication failed");
        // the generator's failed login names the token endpoint, not the secret key
        String[] generator = run(variant(DIR + "baidu-chat.xml", "\"baidu\"/></parametergroup>\n      <parameter name=\"modelName\" value=\"ernie-bot-turbo\"",
                "\"baidu-revoked\"/></parametergroup>\n      <parameter name=\"modelName\" value=\"ernie-bot-turbo\""));
        assertRun(generator, "FAILURE", "Request uri(https://aip.baidubce.com/oauth/2.0/token) failed!");
        // The refused secret must not appear anywhere in the collected output.
        assertTrue(!generator[1].contains("sk-revoked-9999"), generator[1]);
    }

    @Test
    void baiduTranslatorsMapTheWords() throws Exception {
        assertRun(run("baidu-translators.xml"), "FINISHED",
                "out1: id:\"The weather in data1 is good today\",text:\"这天气在data1是好今天\\n\"",
                "out2: prompt:\"The weather in data2 is good today\",translation:\"这天气在data2是好今天\\n\"");
        assertRun(run(variant(DIR + "baidu-translators.xml", "\"baidu\"", "\"baidu-revoked\"")), "FAILURE",
                "Reason : Access token invalid or no longer valid");
    }

    @Test
    void baiduReadsAndClassifiesImages() throws Exception {
        assertRun(run("baidu-ocr.xml"), "FINISHED", "modelweb2/img/tea.png\",text:\"GREEN TEA\\n\"",
                "modelweb2/img/river.png\",text:\"RIVER CITY\\n\"");
        assertRun(run("baidu-ocr-stream.xml"), "FINISHED", "modelweb2/img/river.png\",content:\"RIVER CITY\\n\"");
        assertRun(run("baidu-oas.xml"), "FINISHED", "img/river.png\",label:\"blue\",score:0.86",
                "img/tea.png\",label:\"white\",score:0.85");
        // a file that is no image
        assertRun(run(variant(DIR + "baidu-ocr.xml", "modelweb2/img\"/><parameter name=\"pattern\" value=\"\\.png$\"",
                "modelweb2\"/><parameter name=\"pattern\" value=\"moonshot\\.xml$\"")), "FAILURE",
                "Reason : image format error");
    }
}
