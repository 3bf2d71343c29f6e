/*
 * Resizes the image carried by each entry using Thumbnailator, either by width and height ratios
 * or to target pixel dimensions. presetAttributes reads the operator's parameters into the fields,
 * and innerOperate reads those fields for every entry it processes. presetAttributes therefore has
 * to run before images arrive, or the field defaults apply. Each entry's image is replaced in
 * place, and the same entry is returned.
 */
package org.gardavan.oyez.op.processing.img;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.resizers.configurations.ScalingMode;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.opa.BufferedImageEntry;

@OpDefiner(name = "ImageResize", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true),
        @Port(name = "imgIn", flowDataType = "/image/buf", option = true)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream"),
        @Port(name = "imgOut", flowDataType = "/image/buf")}, parameters = "<parameters/>")
public class ImageResize extends AbstractImgProcessOperator {

    // When true, ratios drive the resize; when false, width and height do.
    protected boolean scaleMode = true;
    protected double widthRatio = 1, heightRatio = 1;
    // Only read when scaleMode is false; presetAttributes defaults both to 0.
    protected int height, width;
    protected boolean keepRatio = true;
    protected ScalingMode scalingMode = ScalingMode.BILINEAR;
    protected double outputQuality = 1;

    public ImageResize(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected BufferedImageEntry innerOperate(BufferedImageEntry bufferedImageEntry) {
        Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(new
                BufferedImage[]{bufferedImageEntry.getImage()});
        // Ratio mode: scale(0.5, 0.5) turns an 800x600 image into 400x300.
        if (scaleMode) {
            builder.scale(widthRatio, heightRatio);
        } else {
            // size fits the image inside width x height and keeps its aspect ratio, so 800x600
            // into 200x200 gives 200x150; forceSize stretches it to exactly 200x200.
            if (keepRatio) {
                builder.size(width, height);
            } else {
                builder.forceSize(width, height);
            }
        }
        builder.outputQuality(outputQuality);
        builder.scalingMode(scalingMode);
        try {
            bufferedImageEntry.setImage(builder.asBufferedImage());
        } catch (IOException e) {
            throw new OperationRuntimeException(e.getMessage(), e);
        }
        return bufferedImageEntry;
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        scaleMode = parameters.getParameterValueAsBoolean("scaleMode", true);
        // Only the selected mode's values are read; the other mode's fields keep their current
        // values.
        if (scaleMode) {
            widthRatio = parameters.getParameterValueAsDouble("widthRatio", 1);
            heightRatio = parameters.getParameterValueAsDouble("heightRatio", 1);
        } else {
            height = parameters.getParameterValueAsInt("height", 0);
            width = parameters.getParameterValueAsInt("width", 0);
            keepRatio = parameters.getParameterValueAsBoolean("keepRatio", true);
        }
        String interpolation = parameters.getParameterValue("interpolation", ScalingMode
                .BILINEAR.name());
        // Enum valueOf throws IllegalArgumentException unless the string exactly matches a
        // ScalingMode constant name.
        scalingMode = ScalingMode.valueOf(interpolation);
        outputQuality = parameters.getParameterValueAsDouble("outputQuality", 1);
    }
}
