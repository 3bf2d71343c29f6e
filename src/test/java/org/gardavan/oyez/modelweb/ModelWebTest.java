/*
 * Starts an HTTPS model API server and the node harness once for all tests. Each test then runs an
 * XML graph through the node and checks its final state and collected output for expected text,
 * token accounting lines or line counts. It also runs a variant of the same graph, made by
 * replacing text in its XML, and expects FAILURE with a given message, so each operator has a
 * passing and a failing path. The server must be listening before the harness runs any graph.
 */
package org.gardavan.oyez.modelweb;

import static org.gardavan.oyez.node.OyezNodeHarness.count;
import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;

import javax.imageio.ImageIO;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.modelapi.ModelApiServer;

/**
 * The OpenAI operators, the prompts and whisper, run through the node against the model API
 * stand-in, which the graphs reach through the proxy settings "modelApiProxy" (port 51881).
 */
class ModelWebTest {
    static final String DIR = "src/test/resources/graphs/modelweb/";
    /**
     * Static so the static BeforeAll and AfterAll methods can create and stop it.
     */
    static ModelApiServer server;

    @BeforeAll
    static void start() throws Exception {
        // The arguments are a PKCS#12 keystore with its password, the set of keys the server
        // accepts, and a working directory under target; the revoked-key variants below expect
        // their key to be refused.
        server = new ModelApiServer("conf/modelapi/server.p12", "oyezmodelapi", Set.of("sk-oyez-local-0001"),
                new File("target/modelapi"));
        // Bound before the harness starts, so the first graph already finds the server listening.
        server.listen(51881);
        OyezNodeHarness.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs a graph (3 rows a batch unless props say otherwise), waits, and returns its state and output. */
    static String[] run(String graph, String... props) throws Exception {
        // An empty props array means the default of 3 rows a batch; any props given replace it
        // entirely, so a caller passing other settings must repeat the batch size if it needs one.
        props = props.length == 0 ? new String[] {"ctx.rowBatchSize=3"} : props;
        // A graph argument containing a slash is used as given; a bare file name is resolved under
        // DIR.
        return runAndCollect(graph.contains("/") ? graph : DIR + graph, props);
    }

    @Test
    void textGeneratorWritesEachChoiceAndReportsUsage() throws Exception {
        String[] run = run("openai-text-generator.xml");
        assertRun(run, "FINISHED", "text:\"Write one line about data2 in the garden.\"",
                "consumer=generator, accountId=openai, account=textGenerator.output, amount=16");
        // run[1] is the collected output, which must hold the prompt line six times; it is also
        // the message shown when the count differs.
        assertEquals(6, count(run[1], "console: prompt:"), run[1]);
        // a key the API refuses: the operator reports the answer's status
        assertRun(run(variant(DIR + "openai-text-generator.xml", "\"openai\"", "\"openai-revoked\"")), "FAILURE",
                "Invalid response code is '401'");
    }

    @Test
    void conversationKeepsTheHistory() throws Exception {
        String[] run = run("openai-conversation.xml");
        // the second and third requests carry the earlier turns: more input tokens each time
        assertRun(run, "FINISHED", "text:\"Write one line about data1 in the garden.\"",
                "account=conversation.input, amount=12", "account=conversation.input, amount=28",
                "account=conversation.input, amount=44");
        // no auth settings: no token for the header
        assertRun(run(variant(DIR + "openai-conversation.xml", "value=\"openai\"", "value=\"nobody\"")), "FAILURE",
                "because \"this.authSettings\" is null");
    }

    @Test
    void embeddingHashesTheWords() throws Exception {
        String[] run = run("openai-text-embedding.xml");
        assertRun(run, "FINISHED", "console: id:\"Write one line about data2 in the garden.\",embedding:[",
                "account=textEmbedding.total, amount=8");
        // Renaming the column parameter to one the rows lack makes the operator fail its column
        // lookup.
        assertRun(run(variant(DIR + "openai-text-embedding.xml", "name=\"columnName\" value=\"prompt\"",
                "name=\"columnName\" value=\"summary\"")), "FAILURE", "There is no column named 'summary'!");
    }

    @Test
    void translatorAndEntityExtractorAddTheirColumn() throws Exception {
        assertRun(run("openai-translator.xml"), "FINISHED",
                "translation:\"Translate this into French: Write one line about data0 in the garden.\"");
        assertRun(run(variant(DIR + "openai-translator.xml", "\"openai\"", "\"openai-revoked\"")), "FAILURE",
                "Reason : Incorrect API key provided: sk****99.");
        String[] run = run("openai-entity-extractor.xml");
        assertRun(run, "FINISHED", "\"value\": \"Carol Diaz\"", "\"value\": \"At data2 Alice Moore met Bob Stone\"");
    }

    @Test
    void promptsFillTheirTemplates() throws Exception {
        String[] run = run("prompts.xml");
        assertRun(run, "FINISHED", "common-out: prompt:\"Write one line about data1 in the garden.\"",
                "large-out: prompt:\"Summarize the lines below.\"", "large-out: prompt:\"Line 1: data1\"",
                "large-out: prompt:\"End of the lines.\"");
        assertRun(run(variant(DIR + "prompts.xml", "\"topics\"", "\"no-such-template\"")), "FAILURE",
                "because \"templateEntry\" is null");
    }

    @Test
    void whisperTranscribesEachFile() throws Exception {
        // One row a batch; the variant swaps the audio directory and .wav pattern for the text
        // directory and .txt pattern, so the operator is handed a text file.
        String[] run = run("openai-whisper.xml", "ctx.rowBatchSize=1");
        assertRun(run, "FINISHED", "console: streamName:\"lfs://local/src/test/resources/graphs/modelweb/audio/door.wav\",text:\"",
                "audio/light.wav\",text:\"");
        assertRun(run(variant(DIR + "openai-whisper.xml", "modelweb/audio\"/><parameter name=\"pattern\" value=\"\\.wav$",
                "modelweb/text\"/><parameter name=\"pattern\" value=\"\\.txt$"), "ctx.rowBatchSize=1"), "FAILURE",
                "notes.txt.o (No such file or directory)");
    }

    @Test
    void audioTranscriptionWritesABlockAFile() throws Exception {
        String[] run = run("openai-audio-transcription.xml", "ctx.rowBatchSize=1");
        assertRun(run, "FINISHED", "console: streamName:\"transcription_door.wav\",content:\"the little\",length:10",
                "streamName:\"transcription_light.wav\",content:\"");
        // a text file: the API refuses the upload, the script's error fails the row
        assertRun(run(variant(DIR + "openai-audio-transcription.xml", "audio\"/><parameter name=\"pattern\" value=\"\\.wav$\"",
                "text\"/><parameter name=\"pattern\" value=\"\\.txt$\""), "ctx.rowBatchSize=1"), "FAILURE",
                "openai.OpenAIError: Invalid file format");
    }

    @Test
    void imageGeneratorWritesAPngAPrompt() throws Exception {
        String[] run = run("openai-image-generator.xml");
        // The image file is named after the row's prompt text, prefixed with image_, under the
        // directory the graph writes to.
        String name = "target/modelweb-images/image_Write one line about data2 in the garden.";
        assertRun(run, "FINISHED", "location=lfs://local/" + name + ", count=-1");
        BufferedImage image = ImageIO.read(new File(name));
        // Width and height are joined into one string so a single assertion checks both.
        assertEquals("64x32", image.getWidth() + "x" + image.getHeight());
        // An empty nameColumn makes the image node fail, and the error names the message file and
        // the parameter.
        assertRun(run(variant(DIR + "openai-image-generator.xml", "\"nameColumn\" value=\"prompt\"",
                "\"nameColumn\" value=\"\"")), "FAILURE", "00000002.msg: image, nameColumn");
    }

    @Test
    void reactAgentAnswersEachChat() throws Exception {
        String[] run = run("react-agent.xml", "ctx.rowBatchSize=1");
        // the template's and the table's tools go to toolsIn; the answer is merged into the outer chat
        assertRun(run, "FINISHED", "\"message\": \"How many legs have 2 spiders?\"",
                "\"message\": \"user: How many legs have 2 spiders?\\n\"", "toolsIn[packets=1, rows=1");
        // An agent name with no template leaves the operator's template entry null, which ends the
        // run.
        assertRun(run(variant(DIR + "react-agent.xml", "\"react\"", "\"no-such-agent\""), "ctx.rowBatchSize=1"), "FAILURE",
                "because \"this.llmAgentTemplateEntry\" is null");
    }
}
