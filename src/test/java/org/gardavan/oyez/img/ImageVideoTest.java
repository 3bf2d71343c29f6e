package org.gardavan.oyez.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.FileUtils;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The image and video operators, run through the node on the PNG, JPEG, raw and video files of graphs/img/in and graphs/video/in. */
class ImageVideoTest {
    static final String DIR = "src/test/resources/graphs/";
    static final String IN = DIR + "img/in/";

    @BeforeAll
    static void startNode() throws Exception {
        FileUtils.deleteDirectory(new File("target/img-out"));
        FileUtils.deleteDirectory(new File("target/video-out"));
        OyezNodeHarness.start();
    }

    /** Runs a graph (a copy with one text replaced when given), waits, and returns its state and the node output of that run. */
    static String[] run(String graph, String text, String replacement) throws Exception {
        String file = DIR + graph;
        if (text != null) {
            Path copy = Files.createTempFile("graph", ".xml");
            copy.toFile().deleteOnExit();
            Files.writeString(copy, Files.readString(Path.of(file)).replace(text, replacement));
            file = copy.toString();
        }
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(file);
        String state = OyezNodeHarness.task("wait " + taskId + " 60");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    /** Runs the graph as it is (FINISHED) and once with the text replaced (FAILURE with the message). */
    static void runAndReject(String graph, String text, String replacement, String message) throws Exception {
        String[] run = run(graph, null, null);
        assertEquals("FINISHED", run[0], run[1]);
        run = run(graph, text, replacement);
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains(message), message + " not in:\n" + run[1]);
    }

    static BufferedImage read(String file) throws Exception {
        return ImageIO.read(new File(file));
    }

    static int clip(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    @Test
    void grayScaleWritesOneChannelImages() throws Exception {
        runAndReject("img/gray.xml", "in/a.png", "in/bad.png", "because \"image\" is null");
        BufferedImage a = read("target/img-out/gray/a.png");
        BufferedImage b = read("target/img-out/gray/b.jpg");
        assertEquals(1, a.getColorModel().getNumComponents());
        assertEquals(1, b.getColorModel().getNumComponents());
        assertEquals(64, a.getWidth());
        int rgb = read(IN + "a.png").getRGB(10, 10);
        int gray = clip(0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff));
        assertEquals(gray, a.getRaster().getSample(10, 10, 0));
    }

    @Test
    void decoloringKeepsRgbWithoutColour() throws Exception {
        runAndReject("img/decolor.xml", "in/a.png", "in/bad.png", "because \"image\" is null");
        BufferedImage in = read(IN + "a.png");
        BufferedImage a = read("target/img-out/decolor/a.png");
        assertEquals(3, a.getColorModel().getNumComponents());
        boolean coloured = false;
        for (int x = 0; x < a.getWidth(); x++) {
            int c = in.getRGB(x, 20), d = a.getRGB(x, 20);
            coloured |= (c >> 16 & 0xff) != (c & 0xff);
            assertEquals(d >> 16 & 0xff, d & 0xff);
            assertEquals(d >> 8 & 0xff, d & 0xff);
        }
        assertTrue(coloured);
    }

    @Test
    void adjusterChangesBrightnessContrastAndAlpha() throws Exception {
        runAndReject("img/adjust.xml", "in/a.png", "in/bad.png", "because \"image\" is null");
        int in = read(IN + "a.png").getRGB(30, 20);
        int out = read("target/img-out/adjust/a.png").getRGB(30, 20);
        assertEquals(128, out >>> 24);
        assertEquals(clip(((in >> 8 & 0xff) - 128) * 1.5 + 128 + 0.2 * 255), out >> 8 & 0xff);
        assertEquals(80, read("target/img-out/adjust/b.jpg").getWidth());
    }

    @Test
    void convertWritesTheFormat() throws Exception {
        runAndReject("img/convert.xml", "\"bmp\"", "\"xyz\"", "Specified format is not supported: xyz");
        assertEquals("BM", new String(Files.readAllBytes(Path.of("target/img-out/convert/b.bmp")), 0, 2));
        assertEquals(80, read("target/img-out/convert/b.bmp").getWidth());
        assertEquals(read(IN + "a.png").getRGB(5, 5), read("target/img-out/convert/a.bmp").getRGB(5, 5));
    }

    @Test
    void resizeFitsTheBox() throws Exception {
        runAndReject("img/resize.xml", "BICUBIC", "bicubic", "No enum constant");
        assertEquals(30, read("target/img-out/resize/a.png").getHeight());
        assertEquals(40, read("target/img-out/resize/b.jpg").getWidth());
    }

    @Test
    void chainedOperatorsHandOnStreamsAndImages() throws Exception {
        // gray (stream to stream), resize (stream to image), watermark (image to stream)
        String[] run = run("../../../../examples/images-gray-resize-watermark.xml", null, null);
        assertEquals("FINISHED", run[0], run[1]);
        BufferedImage a = read("target/img-out/example/a.png");
        assertEquals(1, a.getColorModel().getNumComponents());
        assertEquals(40, a.getWidth());
        assertEquals(30, read("target/img-out/example/b.jpg").getHeight());
    }

    @Test
    void watermarkIsDrawnAtItsPlace() throws Exception {
        runAndReject("img/watermark.xml", "in/mark.png", "in/none.png", "00000019.msg: watermark, lfs://");
        BufferedImage a = read("target/img-out/watermark/a.png");
        int mark = read(IN + "mark.png").getRGB(0, 0);
        assertEquals(mark, a.getRGB(4, 4));
        assertEquals(mark, a.getRGB(19, 19));
        assertEquals(read(IN + "a.png").getRGB(30, 30), a.getRGB(30, 30));
    }

    @Test
    void openCvResizeScalesByRatio() throws Exception {
        runAndReject("img/opencv-resize.xml", "in/a.png", "in/bad.png", "img/in/bad.png' failed!");
        assertEquals(32, read("target/img-out/opencv-resize/a.png").getWidth());
        assertEquals(30, read("target/img-out/opencv-resize/b.jpg").getHeight());
    }

    @Test
    void openCvBytesBecomeGrayImages() throws Exception {
        runAndReject("img/opencv-gray.xml", "\"dataStream\"", "\"nosuch\"", "Index -1 out of bounds");
        // Both rows are written to the same name (the column's); the second, g2, stays.
        byte[] raw = Files.readAllBytes(Path.of(IN + "g2.raw"));
        BufferedImage out = read("target/img-out/opencv-gray/dataStream.png");
        assertEquals(64, out.getWidth());
        int[] pixels = new int[32 * 24];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = out.getRaster().getSample(i % 32 * 2, i / 32 * 2, 0) - (raw[i] & 0xff);
        }
        assertArrayEquals(new int[pixels.length], pixels);
    }

    @Test
    void audioIsExtractedFromEachVideo() throws Exception {
        runAndReject("video/extract-audio.xml", "in/clip.mp4", "in/bad.mp4", "Extract audio failed!");
        assertEquals(3.0, seconds("target/video-out/audio/clip.wav"), 0.15);
        assertEquals(2.0, seconds("target/video-out/audio/clip2.wav"), 0.15);
    }

    /** The length of a WAV file from its size (written as a stream, its header holds no frame count). */
    static double seconds(String wav) throws Exception {
        AudioFormat format = AudioSystem.getAudioFileFormat(new File(wav)).getFormat();
        return (Files.size(Path.of(wav)) - 44) / (format.getFrameRate() * format.getFrameSize());
    }

    @Test
    void keyFramesAreImages() throws Exception {
        runAndReject("video/key-frame.xml", "in/clip.mp4", "in/bad.mp4", "avformat_open_input");
        // A key frame a second: 3 of clip.mp4 (3 s), 2 of clip2.mp4 (2 s), 48 wide.
        assertEquals(32, read("target/video-out/frames/clip.mp4_2.jpg").getHeight());
        assertTrue(new File("target/video-out/frames/clip2.mp4_1.jpg").isFile());
        assertTrue(!new File("target/video-out/frames/clip.mp4_3.jpg").exists());
        assertTrue(!new File("target/video-out/frames/clip2.mp4_2.jpg").exists());
    }
}
