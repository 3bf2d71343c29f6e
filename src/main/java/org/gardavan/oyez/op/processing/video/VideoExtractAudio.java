/*
 * Turns each video in a data stream into an audio file of a configured format and writes one
 * output row per input row. innerOperate reads the batch from the single input port, has
 * extractAudio decode the video's audio samples with a javacv FFmpeg grabber and re-encode them
 * into an in-memory buffer, renames the file with the new extension, and writes the row out. The
 * ports are taken in the constructor, and the audio format is set in presetAttributes before any
 * rows are processed. When a row fails, reportErrorAndRun decides whether the loop carries on.
 */
package org.gardavan.oyez.op.processing.video;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.PathUtils;

@OpDefiner(name = "VideoExtractAudio", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = @TagPair(name = "envDeps", value = "opencv"), inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = {
                @Port(name = "streamOut", flowDataType = "/dataStream") }, parameters = "<parameters/>")
public class VideoExtractAudio extends AbstractOyezOperator {
    protected OyezInputPort streamIn;
    protected OyezOutputPort streamOut;

    protected String audioFormat;

    public VideoExtractAudio(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Ports are checked at construction, so a wrongly wired node fails before it can run.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", alias));
        }
        streamIn = (OyezInputPort) inputPorts.iterator().next();

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        streamOut = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Falls back to "mp3" when unset; the value must be a key of AudioHelper.formatCodecs, or
        // the codec lookup in extractAudio throws and the row fails.
        this.audioFormat = parameters.getParameterValue("audioFormat", "mp3");
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected boolean isReady() {
        if (streamIn.isReady()) {
            return true;
        }
        return false;
    }

    @Override
    protected void innerOperate() {
        ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary
                .createDataStreamMetadata();
        // Input rows hold name, video stream, length, two pass-through fields and a metadata map,
        // at indexes 0 to 5.
        for (Object[] row : streamIn.read().getRows()) {
            // Stops between rows, so the row being processed still finishes.
            if (getEngineContext().isTermination()) {
                return;
            }
            // A new row set per input row, so each converted file is written on its own.
            PlRowSet plRowSet = createRowSet(streamOut, columnSetMetadata);
            try {
                byte[] bytes = extractAudio((InputStream) row[1]);
                Object[] outRow = new Object[6];
                outRow[0] = getAudioName((String) row[0]);
                outRow[1] = new ByteArrayInputStream(bytes);
                // The length is that of the audio bytes, not the source video.
                outRow[2] = (long) bytes.length;
                outRow[3] = row[3];
                outRow[4] = row[4];
                @SuppressWarnings("unchecked")
                Map<String, Object> metaMap = (Map<String, Object>) row[5];
                // The input row's own map is changed and passed on, so the type it carried is
                // overwritten with the audio format.
                metaMap.put(SengeeOperatorConstants.STREAM_META_TYPE,
                        audioFormat);
                outRow[5] = metaMap;

                plRowSet.addRow(outRow);
                streamOut.write(plRowSet, streamIn.getWaterMark());
            } catch (Throwable t) {
                // When reportErrorAndRun returns false the whole operation is interrupted;
                // otherwise this row is dropped and the loop goes on.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    protected String getAudioName(final String videoName) {
        String name = PathUtils.getFileName(videoName);
        // Only the last extension is dropped: "clip.v1.mp4" with format "mp3" becomes
        // "clip.v1.mp3", and a name with no dot, such as "clip", becomes "clip.mp3".
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(0, index);
        }
        return String.format("%s.%s", name, audioFormat);
    }

    protected byte[] extractAudio(final InputStream videoStream) {
        FFmpegFrameGrabber ff = null;
        FFmpegFrameRecorder recorder = null;
        try {
            ff = new FFmpegFrameGrabber(videoStream);
            ff.start();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            recorder = new FFmpegFrameRecorder(baos,
                    ff.getAudioChannels());
            recorder.setFormat(audioFormat);
            recorder.setAudioBitrate(ff.getAudioBitrate());
            recorder.setAudioCodec(
                    AudioHelper.getDefaultAudioCodec(audioFormat));
            recorder.start();
            Frame f = null;
            // grabSamples returns null at end of stream; only audio frames are copied.
            while ((f = ff.grabSamples()) != null) {
                recorder.record(f);
            }
            // The recorder is closed before toByteArray so all it writes on closing is in the
            // buffer; setting each to null keeps the finally block from closing it again.
            recorder.close();
            recorder = null;
            ff.stop();
            ff = null;
            return baos.toByteArray();
        } catch (Exception e) {
            // Any failure, including an unknown format, reaches the caller as
            // OperationRuntimeException.
            throw new OperationRuntimeException("Extract audio failed!", e);
        } finally {
            // Only reached with non-null values after a failure; the recorder is closed before the
            // grabber that feeds it.
            closeQuietly(recorder);
            closeQuietly(ff);
        }

    }

    // Swallows close errors so the exception thrown from the try block is not replaced.
    private static void closeQuietly(final AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Extraction already failed; the original error is the one reported.
        }
    }
}
