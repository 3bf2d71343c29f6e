/*
 * Base for operators that read rows of an alias and an InputStream from one input port and hand
 * each stream to a subclass's processVideo. The subclass calls writeOut for each image it
 * produces. writeOut sends the image, under the same watermark, as an image row to imgOut and as
 * an encoded stream row to streamOut. Each output is skipped when its port has no connections. The
 * constructor checks the port layout, so the three port fields are set before any processing runs.
 */
package org.gardavan.oyez.op.processing.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class AbstractVideoToImgOperator extends AbstractOyezOperator {

    protected OyezInputPort streamIn;
    protected OyezOutputPort streamOut;
    protected OyezOutputPort imgOut;

    public AbstractVideoToImgOperator(FlowNodeMetadata operatorMetadata,
                         FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    /**
     * Needs exactly one input and two outputs, otherwise it throws IllegalArgumentException. Of
     * the outputs, the port named "imgOut" becomes imgOut and the other becomes streamOut.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", alias));
        }
        streamIn = (OyezInputPort) inputPorts.iterator().next();
        Iterator<FlowPort> iter = null;
        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 2 output port!", alias));
        }
        iter = outputPorts.iterator();
        FlowPort outputPort = null;
        while (iter.hasNext()) {
            outputPort = iter.next();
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
        // Readiness depends only on the single input port.
        if (streamIn.isReady()) {
            return true;
        }
        return false;
    }

    protected void innerOperate() {
        // Each row must carry the alias String in column 0 and the InputStream in column 1.
        // Termination is checked before each row, so the rows left when it is seen are not
        // processed.
        for (Object[] row : streamIn.read().getRows()) {
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                processVideo((String)row[0], (InputStream)row[1], streamIn
                        .getWaterMark());
            } catch (Throwable t) {
                // reportErrorAndRun decides whether a failing row is skipped. When it returns
                // false, the failure is wrapped and rethrown, which ends the loop.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    /**
     * Empty, because the no-argument innerOperate reads the input port itself.
     */
    protected void innerOperate(PlRowSet rowSet, String waterMark) {
    }

    /**
     * Implementations decode the stream and call writeOut for each image, passing the given
     * watermark through.
     */
    protected abstract void processVideo(String alias, InputStream in,
                                         String waterMark) throws Exception;

    /**
     * Each call builds a fresh one-row set per connected port. With no connections on either port,
     * nothing is built or encoded.
     */
    protected void writeOut(String alias, String imageType, BufferedImage bufferedImage,
                            String waterMark) throws IOException {
        if (imgOut.hasToConnections()) {
            PlRowSet imgOutSet = createRowSet(imgOut, ColumnSetMetadataLibrary
                    .createImageMetadata("/image/buf"));
            imgOutSet.addRow(toImageRow(alias, imageType, bufferedImage));
            imgOut.write(imgOutSet, waterMark);
        }
        if (streamOut.hasToConnections()) {
            PlRowSet streamOutSet = createRowSet(streamOut,
                    ColumnSetMetadataLibrary.createDataStreamMetadata());
            streamOutSet.addRow(toStreamRow(alias, imageType, bufferedImage));
            streamOut.write(streamOutSet, waterMark);
        }
    }

    /**
     * The column order is alias, image type and then the image, matching the image metadata built
     * above.
     */
    protected Object[] toImageRow(String alias, String imageType, BufferedImage bufferedImage) {
        Object[] row = new Object[3];
        row[0] = alias;
        row[1] = imageType;
        row[2] = bufferedImage;
        return row;
    }

    protected Object[] toStreamRow(String alias, String imageType, BufferedImage bufferedImage)
            throws IOException {
        // Encodes the image in the imageType format. The stream's available() count is then stored
        // in column 2 as its length, columns 3 and 4 stay null, and column 5 holds a map with the
        // type under STREAM_META_TYPE.
        InputStream inputStream = ImageUtils.bufferedImage2InputStream(bufferedImage, imageType);
        Object[] row = new Object[6];
        row[0] = alias;
        row[1] = inputStream;
        row[2] = (long) inputStream.available();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SengeeOperatorConstants.STREAM_META_TYPE, imageType);
        row[5] = map;
        return row;
    }

}
