/*
 * Base class for operators that run an OpenCV image transformation on rows from either of two
 * inputs: encoded file streams or images that are already decoded. Each ready input is read, and
 * every row is turned into an ImageEntry by a reader function. The entry is passed to the
 * subclass's innerOperate, and the result is written to whichever of the image and stream outputs
 * have connections. checkPorts binds the ports once in the constructor, and one call handles both
 * inputs, stream input first.
 */
package org.gardavan.oyez.op.processing.img;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Function;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.imgx.util.OpenCVUtils;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.PathUtils;
import org.opencv.core.Mat;

public abstract class AbstractOpenCVImgProcessOperator
        extends AbstractOyezOperator {
    /**
     * Set by checkPorts: the port named imgIn or imgOut carries decoded images, and the other port
     * carries encoded streams.
     */
    protected OyezInputPort streamIn;
    protected OyezInputPort imgIn;
    protected OyezOutputPort streamOut;
    protected OyezOutputPort imgOut;

    public AbstractOpenCVImgProcessOperator(FlowNodeMetadata operatorMetadata,
                                            FlowNode parent,
                                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Binding the ports here lets isReady and innerOperate use the port fields without binding
        // them again.
        checkPorts();
    }

    protected void checkPorts() {
        // Exactly two inputs and two outputs are required; any other count fails construction with
        // IllegalArgumentException.
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String
                    .format("Operator '%s' should has only 2 input port!",
                            alias));
        }

        for (FlowPort inputPort : inputPorts) {
            // Ports are matched by name only: "imgIn" becomes the image port, and any other name
            // becomes the stream port.
            if (inputPort.getName().equals("imgIn")) {
                imgIn = (OyezInputPort) inputPort;
            } else {
                streamIn = (OyezInputPort) inputPort;
            }
        }

        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(String
                    .format("Operator '%s' should has only 2 output port!",
                            alias));
        }

        for (FlowPort outputPort : outputPorts) {
            if (outputPort.getName().equals("imgOut")) {
                imgOut = (OyezOutputPort) outputPort;
            } else {
                streamOut = (OyezOutputPort) outputPort;
            }
        }
    }


    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected boolean isReady() {
        // The operator runs as soon as either input has data; in that pass, the input that is not
        // ready is skipped by its own readiness check.
        if (streamIn.isReady() || imgIn.isReady()) {
            return true;
        }
        return false;
    }

    @Override
    protected void innerOperate() {
        // Both inputs are drained in one pass, stream input before image input, and each writes
        // its own output row sets with its own watermark.
        innerOperate4StreamIn();
        innerOperate4ImgIn();
    }

    protected void innerOperate4StreamIn() {
        if (!streamIn.isReady()) {
            return;
        }

        innerOperate(streamIn.read(), new ReadStreamRow(), streamIn.getWaterMark());
    }

    protected void innerOperate(PlRowSet rowSet, Function<Object[], ImageEntry> function, String waterMark) {
        PlRowSet imgOutSet = null;
        // An output with no connections gets no row set, so no rows are built for it, and stream
        // output is never encoded unless something reads it.
        if (imgOut.hasToConnections()) {
            imgOutSet = createRowSet(imgOut,
                    ColumnSetMetadataLibrary.createImageMetadata(
                            "/image"));
        }
        PlRowSet streamOutSet = null;

        if (streamOut.hasToConnections()) {
            streamOutSet = createRowSet(streamOut,
                    ColumnSetMetadataLibrary.createDataStreamMetadata());
        }

        for (Object[] row : rowSet.getRows()) {
            // On termination the method returns before writing, so rows already processed in this
            // batch are not output.
            if (getEngineContext().isTermination()) {
                return;
            }

            try {
                ImageEntry imageEntry = function.apply(row);
                imageEntry = innerOperate(imageEntry);
                if (imgOutSet != null) {
                    imgOutSet.addRow(toImageRow(imageEntry));
                }

                if (streamOutSet != null) {
                    streamOutSet.addRow(toStreamRow(imageEntry));
                }
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }

        if (imgOutSet != null) {
            // Output is written with the watermark of the input that was read.
            imgOut.write(imgOutSet, waterMark);
        }

        if (streamOutSet != null) {
            streamOut.write(streamOutSet, waterMark);
        }
    }

    protected Object[] toImageRow(ImageEntry imageEntry) {
        // The layout is name, type, image matrix, the same order ReadImageRow reads.
        Object[] row = new Object[3];
        row[0] = imageEntry.getStreamName();
        row[1] = imageEntry.getType();
        row[2] = imageEntry.getImage();
        return row;
    }

    protected Object[] toStreamRow(ImageEntry imageEntry) throws IOException {
        // The type is used as the file extension for encoding; for example, type "png" encodes
        // with ".png", and the stream name "scan" becomes "scan.png".
        InputStream inputStream = OpenCVUtils.mat2InputStream(imageEntry.getImage(), "." + imageEntry.getType());
        Object[] row = new Object[6];
        row[0] = String.format("%s.%s", imageEntry.getStreamName(), imageEntry.getType());
        row[1] = inputStream;
        // The size column is taken from available() on the encoded stream.
        row[2] = (long) inputStream.available();
        row[3] = imageEntry.getLastModifiedTime();
        row[4] = imageEntry.getOwner();
        row[5] = imageEntry.getStreamMetas();
        return row;
    }

    /**
     * The returned entry, not the input, is written to the outputs, so the subclass must return
     * the entry that holds its result.
     */
    protected abstract ImageEntry innerOperate(ImageEntry inputImage);

    protected void innerOperate4ImgIn() {
        if (!imgIn.isReady()) {
            return;
        }

        innerOperate(imgIn.read(), new ReadImageRow(), imgIn.getWaterMark());
    }

    protected class ReadStreamRow implements Function<Object[], ImageEntry> {

        @Override
        public ImageEntry apply(Object[] row) {
            // Expected columns are name, InputStream, size, last-modified time, owner and metadata
            // map, the same layout toStreamRow writes.
            String streamName = (String) row[0];
            // The name is split into base name and extension; the extension becomes the image type
            // used later when re-encoding.
            String imgName = PathUtils.getFileNameWithoutExtension(streamName);
            String imgType = PathUtils.getFileNameExtension(streamName);

            ImageEntry imageEntry = new ImageEntry(imgName);
            imageEntry.setType(imgType);
            InputStream is = (InputStream) row[1];
            // The stream is closed whether or not decoding succeeds, and a failure to close is
            // ignored; a decode failure becomes OperationRuntimeException naming the stream, which
            // the per-row handler in innerOperate reports.
            try {
                imageEntry.setImage(OpenCVUtils.inputStream2Mat(is));
            } catch (IOException e) {
                throw new OperationRuntimeException(String.format("Read image '%s' failed!", row[0]), e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            imageEntry.setStreamSize((Long) row[2]);
            imageEntry.setLastModifiedTime((Long) row[3]);
            imageEntry.setOwner((String) row[4]);
            imageEntry.setStreamMetas((Map) row[5]);
            return imageEntry;
        }
    }

    protected class ReadImageRow implements Function<Object[], ImageEntry> {

        @Override
        public ImageEntry apply(Object[] row) {
            // Reads the three-column layout produced by toImageRow, so no decoding is needed.
            ImageEntry imageEntry = new ImageEntry((String) row[0]);
            imageEntry.setType((String) row[1]);
            imageEntry.setImage((Mat) row[2]);
            return imageEntry;
        }
    }
}
