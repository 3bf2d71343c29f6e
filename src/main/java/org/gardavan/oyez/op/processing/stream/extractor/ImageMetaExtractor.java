/*
 * Adds the pixel width and height of each row's image to the metadata map in column 5, then passes
 * the row on with its stream rewound. innerOperate handles one row at a time. It wraps the stream,
 * lets extractImages decode it with ImageIO into a new or existing map, then resets the stream so
 * later operators can read it from the start.
 */
package org.gardavan.oyez.op.processing.stream.extractor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "ImageMetaExtractor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "", compoxes = {})
public class ImageMetaExtractor extends BaseProcessOperator {
    public ImageMetaExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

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
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] objects) {
        InputStream inputStream = (InputStream) objects[1];
        try {
            // The wrapper is needed so the stream can be rewound after ImageIO has read through
            // it.
            inputStream = InputStreamUtils.getMarkSupportedStream(inputStream);
            // If the bytes do not decode, ImageIO returns null, getWidth throws, and extractImages
            // returns null; that null replaces any map already in column 5.
            objects[5] = extractImages(inputStream, objects[5]);
            inputStream.reset();
            // The rewound wrapper replaces the original stream, so downstream readers start at the
            // first byte.
            objects[1] = inputStream;
        } catch (IOException e) {
        }
        return objects;
    }

    private Object extractImages(InputStream inputStream, Object streamMetas) {
        try {
            Map<String, Object> metadatas;
            if (null != streamMetas) {
                // An existing map is changed in place, so entries from earlier operators are kept
                // and the width and height keys are overwritten.
                metadatas = (Map<String, Object>) streamMetas;
            } else {
                metadatas = new HashMap<>();
            }
            // For example, a 640×480 PNG puts 640 under the width key and 480 under the height
            // key.
            BufferedImage src = ImageIO.read(inputStream);
            metadatas.put(SengeeOperatorConstants.IMAGE_META_WIDTH, src.getWidth());
            metadatas.put(SengeeOperatorConstants.IMAGE_META_HEIGHT, src.getHeight());
            return metadatas;
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    protected boolean isReady() {
        // Readiness depends only on the input port.
        return this.inputPort.isReady();
    }

}
