/*
 * Turns a video input stream into a series of still images and passes each one to writeOut with a
 * JPEG file name. processVideo opens an FFmpeg grabber on the stream, chooses one of three
 * sampling loops by frameMode, and stops the grabber in every case. Each loop scales frames to
 * frameWidth, keeping the source aspect ratio, and numbers the outputs from zero.
 */
package org.gardavan.oyez.op.processing.video;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.io.PathUtils;

@OpDefiner(name = "VideoKeyFrame", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = @TagPair(name = "envDeps", value = "opencv"), inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream"),
        @Port(name = "imgOut", flowDataType = "/image/buf") }, parameters = "<parameters/>")
public class VideoKeyFrame extends AbstractVideoToImgOperator {
    // 0 selects codec key frames, 1 selects a time interval, and any other value selects a frame
    // interval.
    protected int frameMode = 0;
    protected int timeInterval;
    protected int frameInterval;
    protected int frameWidth;

    public VideoKeyFrame(FlowNodeMetadata nodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(nodeMetadata, parent, engineContext);
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        // Defaults apply when a parameter is absent: mode 0, 1 second, 24 frames, and 800 pixels
        // wide.
        frameMode = parameters.getParameterValueAsInt("frameMode", 0);
        timeInterval = parameters.getParameterValueAsInt("timeInterval", 1);
        frameInterval = parameters.getParameterValueAsInt("frameInterval", 24);
        frameWidth = parameters.getParameterValueAsInt("frameWidth", 800);
    }

    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }

    @Override
    protected void processVideo(String streamName, InputStream inputStream, String waterMark) throws Exception {
        streamName = PathUtils.getFileName(streamName);
        FFmpegFrameGrabber ff = new FFmpegFrameGrabber(inputStream);
        try {
            // The grabber must be started before the loops seek, grab or read the image
            // dimensions.
            ff.start();
            if (frameMode == 0) {
                extractDefaultKeyFrame(streamName, ff, waterMark);
            } else if (frameMode == 1) {
                extractTimeIntervalKeyFrame(streamName, ff, waterMark);
            } else {
                extractFrameIntervalKeyFrame(streamName, ff, waterMark);
            }
        } finally {
            // Runs in finally, so the grabber is stopped even when extraction throws.
            ff.stop();
        }
    }

    protected void extractDefaultKeyFrame(String streamName, FFmpegFrameGrabber ff, String waterMark) throws Exception {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        int width = frameWidth;
        // Height keeps the source aspect ratio. For example, a width of 800 on a 1920x1080 source
        // gives 800/1920*1080 = 450.
        int height = (int) (((double) width / ff.getImageWidth()) * ff.getImageHeight());
        Frame f;
        int inx = 0;
        // grabKeyFrame yields only key frames and returns null at the end of the stream, which
        // ends the loop.
        while ((f = ff.grabKeyFrame()) != null) {
            BufferedImage fecthedImage = converter.getBufferedImage(f);
            // A fresh three-byte BGR image with no alpha channel is made for each frame, matching
            // the jpg output format.
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            bi.getGraphics().drawImage(fecthedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            // Names run stem_0.jpg, stem_1.jpg and so on. inx grows only when an image is written.
            String fileName = String.format("%s_%d.jpg", streamName, inx++);
            writeOut(fileName, "jpg", bi, waterMark);
        }
    }

    protected void extractTimeIntervalKeyFrame(String streamName, FFmpegFrameGrabber ff, String waterMark)
            throws Exception {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        int width = frameWidth;
        int height = (int) (((double) width / ff.getImageWidth()) * ff.getImageHeight());
        Frame f;
        int inx = 0;
        int i = 0;
        // i counts seek steps. With timeInterval 1, the loop seeks to 0, 1000000, 2000000 and so
        // on, and the long cast keeps the product out of int range.
        while (true) {
            // timestamp in microseconds
            ff.setVideoTimestamp((long) timeInterval * 1000000 * i++);
            f = ff.grabFrame();
            if (f == null) {
                break;
            }
            BufferedImage fecthedImage = converter.getBufferedImage(f);
            // A grabbed frame with no picture is skipped. i has already advanced, so the next pass
            // seeks to the next interval.
            if (fecthedImage == null) {
                continue;
            }
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            bi.getGraphics().drawImage(fecthedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            String fileName = String.format("%s_%d.jpg", streamName, inx++);
            writeOut(fileName, "jpg", bi, waterMark);
        }
    }

    protected void extractFrameIntervalKeyFrame(String streamName, FFmpegFrameGrabber ff, String waterMark)
            throws Exception {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        int width = frameWidth;
        int height = (int) (((double) width / ff.getImageWidth()) * ff.getImageHeight());
        Frame f;
        int inx = 0;
        int i = 0;
        while (true) {
            // With frameInterval 24, the loop seeks to frames 0, 24, 48 and onward.
            ff.setVideoFrameNumber(frameInterval * i++);
            f = ff.grabFrame();
            // A null grab means the seek went past the last frame, so sampling stops here.
            if (f == null) {
                break;
            }
            BufferedImage fecthedImage = converter.getBufferedImage(f);
            if (fecthedImage == null) {
                continue;
            }
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            bi.getGraphics().drawImage(fecthedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            String fileName = String.format("%s_%d.jpg", streamName, inx++);
            writeOut(fileName, "jpg", bi, waterMark);
        }
    }
}
