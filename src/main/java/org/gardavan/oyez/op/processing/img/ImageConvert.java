/*
 * Re-encodes the image carried by a flow node into a configured format while keeping its size. The
 * format name is read from the node parameters in presetAttributes and kept in formatType.
 * innerOperate runs the entry's image through a Thumbnailator builder with that format, puts the
 * result back into the same entry and tags the entry with the format, so presetAttributes must
 * have run first.
 */
package org.gardavan.oyez.op.processing.img;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.opa.BufferedImageEntry;

@OpDefiner(name = "ImageConvert", type = "Processing", version = "1.0",
        portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true),
        @Port(name = "imgIn", flowDataType = "/image/buf", option = true)},
        outputPorts = {@Port(name = "streamOut", flowDataType = "/dataStream"),
                @Port(name = "imgOut", flowDataType = "/image/buf")},
        parameters = "<parameters/>")
public class ImageConvert extends AbstractImgProcessOperator {
    // Used both as the encoder's output format and as the entry's type label.
    protected String formatType;

    public ImageConvert(FlowNodeMetadata operatorMetadata,
                        FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected BufferedImageEntry innerOperate(
            BufferedImageEntry bufferedImageEntry) {
        Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(new BufferedImage[]{bufferedImageEntry.getImage()});
        // keep the original size, only the output format changes
        builder.scale(1.0);
        builder.outputFormat(formatType);

        try {
            // The incoming entry is changed in place and returned, not copied.
            bufferedImageEntry.setImage(builder.asBufferedImage());
        } catch (IOException e) {
            // Encoding failures surface as an unchecked operation error that keeps the cause.
            throw new OperationRuntimeException(e.getMessage(), e);
        }
        bufferedImageEntry.setType(formatType);
        return bufferedImageEntry;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // If no formatType parameter is set, the format falls back to JPEG.
        formatType = parameters.getParameterValue("formatType", "JPEG");
    }

    // No setup is needed because formatType is the only state.
    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }
}
