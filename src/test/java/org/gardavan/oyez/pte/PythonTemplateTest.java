/*
 * Runs each python-template graph through the shared node and checks the exact rows its script
 * sends back: labels, scores, texts, vectors, or files written. Most groups also run a variant of
 * a graph, copied with texts replaced, so an input the script or operator rejects fails the run
 * with a known message. Each run appends its own ctx.threadBlockTimeout and waits up to 120 s. The
 * OpenAI test starts a local model API server on 51781 for the length of its graphs only.
 */
package org.gardavan.oyez.pte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.modelapi.ModelApiServer;

/** The python-template operators (HuggingFace pipelines, DeepFace, PaddleSpeech), run through the node: each starts its script, which talks to the let's py4j gateway. */
class PythonTemplateTest {
    /**
     * Relative to the project root, like the graph paths below.
     */
    static final String DIR = "src/test/resources/graphs/pte/";

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /**
     * Runs a graph, waits, and returns its state followed by the node output of that run. A reused engine keeps an
     * earlier task's ctx.threadBlockTimeout, so each run sets its own.
     */
    static String[] run(String graph, String... props) throws Exception {
        // Output length before the run, so the substring below holds just this run's log.
        int from = OyezNodeHarness.output().length();
        // Copies the properties into an array one longer, whose last slot takes the timeout.
        String[] all = java.util.Arrays.copyOf(props, props.length + 1);
        all[props.length] = "ctx.threadBlockTimeout=120";
        String taskId = OyezNodeHarness.run(graph, all);
        String state = OyezNodeHarness.task("wait " + taskId + " 120");
        // The wait answer can come before the finished line is logged, so this waits for it before
        // slicing; its own result is not checked.
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    /** A copy of a graph with texts replaced (text, replacement, ...), for the inputs the code rejects. */
    static String variant(String graph, String... replacements) throws Exception {
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        String xml = Files.readString(Path.of(graph));
        for (int i = 0; i < replacements.length; i += 2) {
            // Every replaced text must be present, so a graph edit that drops it fails here
            // instead of silently running the unchanged graph.
            assertTrue(xml.contains(replacements[i]), replacements[i]);
            // replace swaps every occurrence, not just the first.
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(copy, xml);
        return copy.toString();
    }

    static void assertRun(String[] run, String state, String... lines) {
        // The run's output is the failure message, so a wrong state shows what the script printed.
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    /**
     * Texts written literally in the graph XML, swapped by variant to point a graph at files of
     * another kind.
     */
    static final String PNG = "\\.png$", WAV = "\\.wav$", IMAGES = "[ab]-[a-z]+\\.png$";

    @Test
    void textClassifiersLabelEachText() throws Exception {
        String graph = DIR + "txt-classification.xml";
        // The texts generator cycles three texts as t0, t1, t2, so t0 and t2 carry the first and
        // third text.
        assertRun(run(graph, "ctx.rowBatchSize=2"), "FINISHED", "console: id:\"t0\",label:\"POSITIVE\",score:0.731059",
                "console: id:\"t2\",label:\"NEGATIVE\",score:0.731059");
        // Renaming the input column to body makes the script exit with 1 after reporting the
        // column as missing.
        assertRun(run(variant(graph, "value=\"text\"", "value=\"body\"")), "FAILURE", "There is no column named 'body'!",
                "Python script of operator 'classify' exited with 1!");
        assertRun(run(DIR + "zero-shot-txt.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "console: id:\"t2\",label:\"business hired\",score:0.75139");
        // A token row has its label, probability, index, and start and end character positions
        // within the text.
        assertRun(run(DIR + "token-classification.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "console: id:\"t2\",token:\"IBM\",label:\"B-ORG\",prob:0.8,index:2,startPos:10,endPos:13",
                "console: id:\"t2\",token:\"Berlin\",label:\"B-LOC\"");
        // compact mode: the input columns and one list of token maps a text, its first token included
        String[] compact = run(variant(DIR + "token-classification.xml", "<parameter name=\"idColumn\" value=\"id\"/>",
                "<parameter name=\"flattenMode\" value=\"false\"/>"), "ctx.rowBatchSize=3");
        assertRun(compact, "FINISHED", "console: id:\"t2\",text:\"Yesterday IBM hired Bob from Berlin and the dog is sad.\",textTokens:[");
        // The list of token maps holds both entity tokens of the third text.
        assertTrue(compact[1].contains("\"token\": \"IBM\"") && compact[1].contains("\"token\": \"Berlin\""), compact[1]);
    }

    @Test
    void textToTextPipelinesWriteTheirTexts() throws Exception {
        assertRun(run(DIR + "txt-summarization.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "console: id:\"t1\",text:\"The crowd was happy and the sun is big.\"");
        assertRun(run(DIR + "txt-translation.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "console: id:\"t0\",text:\"Alice loves le good rouge maison in Paris.\"");
        String graph = DIR + "txt-gen.xml";
        assertRun(run(graph, "ctx.rowBatchSize=2"), "FINISHED",
                "text:\"Alice loves the good red house in Paris. Paris in house\"",
                "text:\"Alice loves the good red house in Paris. in house red\"");
        // Switching the generator from Prompts to Texts yields a text column instead of prompt,
        // which the graph requires.
        assertRun(run(variant(graph, "$Prompts", "$Texts")), "FAILURE", "There is no column named 'prompt'!");
        graph = DIR + "fill-mask.xml";
        assertRun(run(graph), "FINISHED", "text:\"Data flows through the graph graph.\",length:35,position:2,page:1");
        // Pointing the graph at the plain input folder gives texts without the mask token.
        assertRun(run(variant(graph, "pte/masked", "files/in")), "FAILURE", "No mask_token (<mask>) found on the input");
    }

    @Test
    void embeddingsComeAsFloatArrays() throws Exception {
        String[] run = run(DIR + "txt-embedding.xml", "ctx.rowBatchSize=2");
        assertRun(run, "FINISHED", "console: id:\"t3\",embedding:[");
        // Splitting on the marker gives one more piece than matches: 4 rows, each with an
        // embedding.
        assertEquals(4, run[1].split("embedding:\\[").length - 1, run[1]);
        // The image embedding prints each float on its own line, indented two spaces.
        assertRun(run(DIR + "img-embedding.xml"), "FINISHED", "img/b-green.png\",embedding:[\n  0.0,\n  0.0,\n  0.126953");
        assertRun(run(DIR + "face-embedding.xml"), "FINISHED", "face/ben.png\",embedding:[", "],region:{");
    }

    @Test
    void audioIsTranscribedClassifiedAndSpoken() throws Exception {
        String graph = DIR + "speech-to-text.xml";
        assertRun(run(graph), "FINISHED", "_numbers.wav\",text:\"one two three full\",length:18");
        // Swaps the audio folder and .wav pattern for the image folder and .png, so the script is
        // given PNGs as audio.
        assertRun(run(variant(graph, "pte/audio", "pte/img", WAV, PNG)), "FAILURE", "file does not start with RIFF id");
        assertRun(run(DIR + "paddle-speech.xml"), "FINISHED", "_numbers.wav\",text:\"one two three full\"");
        // Asking for 8000 Hz where the audio is 16000 Hz fails the run.
        assertRun(run(variant(DIR + "paddle-speech.xml", "16000", "8000")), "FAILURE", "is 16000, not 8000");
        assertRun(run(DIR + "audio-classification.xml"), "FINISHED", "_hello.wav\",label:\"speech\",score:0.70");
        graph = DIR + "txt-to-speech.xml";
        assertRun(run(graph), "FINISHED", "location=lfs://local/target/pte-out/speech/speech_t1.wav");
        assertTrue(Files.size(Path.of("target/pte-out/speech/speech_t1.wav")) > 20000);
        // An empty output file name expression fails the run.
        assertRun(run(variant(graph, "speech_${id}.wav", "")), "FAILURE", "The expression is empty!");
    }

    @Test
    void imagesAreClassifiedDetectedSegmentedAndDescribed() throws Exception {
        // Three models are expected to give the same labels and leading score for the two test
        // images.
        for (String graph : new String[] {"img-classification.xml", "img-vit-classification.xml", "img-timm-classification.xml"}) {
            assertRun(run(DIR + graph), "FINISHED", "img/a-red.png\",label:\"red\",score:0.863", "img/b-green.png\",label:\"yellow\"");
        }
        assertRun(run(DIR + "img-zero-shot.xml"), "FINISHED", "img/b-green.png\",label:\"green leaf\",score:0.99");
        assertRun(run(DIR + "img-detection.xml"), "FINISHED", "img/a-red.png\",label:\"blue object\",score:1.0,x:0,y:0,width:20,height:19");
        assertRun(run(DIR + "img-segmentation.xml"), "FINISHED", "img/b-green.png\",label:\"yellow\",score:0.126953,mask:[");
        String graph = DIR + "img-to-text.xml";
        assertRun(run(graph), "FINISHED", "img/b-green.png\",text:\"a tall picture of green and yellow\"");
        // Feeding audio files where images are expected makes the image reader fail.
        assertRun(run(variant(graph, "pte/img", "pte/audio", IMAGES, WAV)), "FAILURE", "cannot identify image file");
        assertRun(run(DIR + "video-classification.xml"), "FINISHED", "_sky.avi\",label:\"blue scene\",score:0.5625");
    }

    @Test
    void imagesAreDrawnFromPromptsAndImages() throws Exception {
        // The output location carries the row id and an image number.
        assertRun(run(DIR + "txt-to-image.xml"), "FINISHED", "location=lfs://local/target/pte-out/images/image_t1_1.png");
        String graph = DIR + "img-to-image.xml";
        assertRun(run(graph), "FINISHED", "location=lfs://local/target/pte-out/redrawn/redrawn_t1.png");
        // Taking the image path from the id column gives "t0", which is no file.
        assertRun(run(variant(graph, "value=\"path\"", "value=\"id\"")), "FAILURE", "There is no image file 't0'!");
    }

    @Test
    void facesAreFoundAnalysedAndCompared() throws Exception {
        String graph = DIR + "face-detection.xml";
        assertRun(run(graph), "FINISHED", "face/ben.png\",label:\"face\",score:0.7319,box:{");
        // The plain test images hold no face, so detection fails.
        assertRun(run(variant(graph, "pte/face", "pte/img")), "FAILURE", "Face could not be detected");
        assertRun(run(DIR + "face-analyzation.xml"), "FINISHED", "\"age\": 45");
        // Each compared face is reported with its distance.
        assertRun(run(DIR + "face-verify.xml"), "FINISHED", "face/anna-again.png\",distance:0.0054",
                "face/ben.png\",distance:0.256");
    }

    @Test
    void openAIScriptsTalkThroughTheGateway() throws Exception {
        // The py4j variant of speech-to-text reports text, length and position.
        assertRun(run(DIR + "whisper-py4j.xml"), "FINISHED", "_numbers.wav\",text:\"one two three full\",length:18,position:0");
        // the model API stand-in behind the proxy settings pteModelApi
        ModelApiServer server = new ModelApiServer("conf/modelapi/server.p12", "oyezmodelapi",
                Set.of("sk-oyez-local-0001"), new File("target/modelapi"));
        // Port 51781; the graphs reach it through the pteModelApi proxy settings.
        server.listen(51781);
        try {
            String graph = DIR + "openai-speech-to-text.xml";
            assertRun(run(graph), "FINISHED", "_hello.wav\",text:\"ah well\",length:7");
            // A connection with a revoked key is refused with the API's own message.
            assertRun(run(variant(graph, "value=\"openai\"", "value=\"openai-revoked\"")), "FAILURE",
                    "Incorrect API key provided");
            assertRun(run(DIR + "openai-text-to-image.xml"), "FINISHED",
                    "location=lfs://local/target/pte-out/openai-images/image_t1.png_1");
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }
}
