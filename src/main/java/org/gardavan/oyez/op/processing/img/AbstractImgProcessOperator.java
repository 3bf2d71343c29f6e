/*
 * Processes images that arrive on either of two inputs and sends the results to two outputs. The
 * constructor binds ports by name: the input named imgIn and the output named imgOut carry decoded
 * images, and the other port of each pair carries file-like streams. Each run handles the stream
 * input first, then the image input. Each row is turned into a BufferedImageEntry by ReadStreamRow
 * or ReadImageRow and passed to the subclass's abstract innerOperate. The result is written as an
 * image row, an encoded stream row, or both, depending on which outputs have connections.
 */
package org.gardavan.oyez.op.processing.img;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.img.ImageUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.BufferedImageEntry;
import org.gardavan.util.io.PathUtils;

public abstract class AbstractImgProcessOperator extends AbstractOyezOperator {
    protected OyezInputPort streamIn;
    protected OyezInputPort imgIn;
    protected OyezOutputPort streamOut;
    protected OyezOutputPort imgOut;

    public AbstractImgProcessOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    /**
     * Requires exactly two inputs and two outputs. Any port not named imgIn or imgOut becomes the
     * stream port, so if neither input is named imgIn, imgIn stays null and the last input seen
     * becomes streamIn.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 2 input port!", alias));
        }

        for (FlowPort inputPort : inputPorts) {
            if (inputPort.getName().equals("imgIn")) {
                imgIn = (OyezInputPort) inputPort;
            } else {
                streamIn = (OyezInputPort) inputPort;
            }
        }

        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 2 output port!", alias));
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

    /**
     * The operator runs when at least one input has data. Each innerOperate4 method then returns
     * early for an input that is not ready.
     */
    @Override
    protected boolean isReady() {
        if (streamIn.isReady() || imgIn.isReady()) {
            return true;
        }

        return false;
    }

    @Override
    protected void innerOperate() {
        innerOperate4StreamIn();

        innerOperate4ImgIn();
    }

    protected void innerOperate4StreamIn() {
        if (!streamIn.isReady()) {
            return;
        }

        innerOperate(streamIn.read(), new ReadStreamRow(), streamIn.getWaterMark());
    }

    /**
     * Row sets are created only for outputs with downstream connections, so an unconnected stream
     * output never triggers image encoding. A failing row goes to reportErrorAndRun, and
     * processing continues only if that returns true. Otherwise the whole operation is
     * interrupted. Both sets are written after the loop with the input's watermark.
     */
    protected void innerOperate(PlRowSet rowSet, Function<Object[], BufferedImageEntry> function, String waterMark) {
        PlRowSet imgOutSet = null;
        if (imgOut.hasToConnections()) {
            imgOutSet = createRowSet(imgOut, ColumnSetMetadataLibrary.createImageMetadata("/image/buf"));
        }

        PlRowSet streamOutSet = null;
        if (streamOut.hasToConnections()) {
            streamOutSet = createRowSet(streamOut, ColumnSetMetadataLibrary.createDataStreamMetadata());
        }

        BufferedImageEntry bufferedImageEntry;
        for (Object[] row : rowSet.getRows()) {
            // Termination returns before any write, so rows already processed in this batch are
            // not emitted.
            if (getEngineContext().isTermination()) {
                return;
            }

            try {
                bufferedImageEntry = function.apply(row);
                bufferedImageEntry = innerOperate(bufferedImageEntry);
                if (imgOutSet != null) {
                    imgOutSet.addRow(toImageRow(bufferedImageEntry));
                }

                if (streamOutSet != null) {
                    streamOutSet.addRow(toStreamRow(bufferedImageEntry));
                }
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }

        if (imgOutSet != null) {
            imgOut.write(imgOutSet, waterMark);
        }

        if (streamOutSet != null) {
            streamOut.write(streamOutSet, waterMark);
        }
    }

    /**
     * The three columns (name, type, image) match the layout ReadImageRow reads back.
     */
    protected Object[] toImageRow(BufferedImageEntry bufferedImageEntry) {
        Object[] row = new Object[3];
        row[0] = bufferedImageEntry.getStreamName();
        row[1] = bufferedImageEntry.getType();
        row[2] = bufferedImageEntry.getImage();
        return row;
    }

    /**
     * Re-encodes the image in its own type. Column 0 rejoins name and type, so name "photo" with
     * type "png" gives "photo.png". The size column is whatever byte count the new stream reports
     * as available.
     */
    protected Object[] toStreamRow(BufferedImageEntry bufferedImageEntry) throws IOException {
        InputStream inputStream = ImageUtils.bufferedImage2InputStream(bufferedImageEntry.getImage(),
                bufferedImageEntry.getType());
        Object[] row = new Object[6];
        row[0] = String.format("%s.%s", bufferedImageEntry.getStreamName(), bufferedImageEntry.getType());
        row[1] = inputStream;
        row[2] = (long) inputStream.available();
        row[3] = bufferedImageEntry.getLastModifiedTime();
        row[4] = bufferedImageEntry.getOwner();
        row[5] = bufferedImageEntry.getStreamMetas();
        return row;
    }

    /**
     * Subclass hook that receives the decoded entry and returns the entry to emit. It is called
     * once per input row.
     */
    protected abstract BufferedImageEntry innerOperate(BufferedImageEntry bufferedImageEntry);

    protected void innerOperate4ImgIn() {
        if (!imgIn.isReady()) {
            return;
        }

        innerOperate(imgIn.read(), new ReadImageRow(), imgIn.getWaterMark());
    }

    /**
     * Expects stream rows laid out as name, stream, size, last-modified time, owner and metadata
     * map, which is the same six-column order toStreamRow produces. The type taken from the name's
     * extension is later used to re-encode the image.
     */
    protected class ReadStreamRow implements Function<Object[], BufferedImageEntry> {
        @Override
        public BufferedImageEntry apply(Object[] row) {
            String streamName = (String) row[0];
            String imgName = PathUtils.getFileNameWithoutExtension(streamName);
            String imgType = PathUtils.getFileNameExtension(streamName);
            BufferedImageEntry bufferedImageEntry =
                    new BufferedImageEntry(imgName);
            bufferedImageEntry.setType(imgType);
            InputStream is = (InputStream) row[1];
            try {
                // ImageIO.read returns null when no registered reader recognises the data, and
                // that null image is passed on to innerOperate.
                bufferedImageEntry.setImage(ImageIO.read(is));
            } catch (IOException e) {
                throw new OperationRuntimeException(String.format("Read image '%s' failed!", row[0]), e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            bufferedImageEntry.setStreamSize((Long) row[2]);
            bufferedImageEntry.setLastModifiedTime((Long) row[3]);
            bufferedImageEntry.setOwner((String) row[4]);
            bufferedImageEntry.setStreamMetas((Map) row[5]);
            return bufferedImageEntry;
        }
    }

    /**
     * Reads image rows in the name, type, image order written by toImageRow. It carries no size,
     * time, owner or metadata, so stream rows built from these entries get those fields from the
     * entry's unset values.
     */
    protected class ReadImageRow implements Function<Object[], BufferedImageEntry> {
        @Override
        public BufferedImageEntry apply(Object[] row) {
            BufferedImageEntry bufferedImageEntry = new BufferedImageEntry((String) row[0]);
            bufferedImageEntry.setType((String) row[1]);
            bufferedImageEntry.setImage((BufferedImage) row[2]);
            return bufferedImageEntry;
        }
    }
}
