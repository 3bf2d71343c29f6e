/*
 * Turns the image carried by each entry into a grayscale version, as a processing operator
 * declared through its annotation. Only innerOperate does work; the lifecycle and setup hooks are
 * empty because the conversion keeps no state between calls.
 */
package org.gardavan.oyez.op.processing.img;

import java.awt.image.BufferedImage;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.util.img.ImageUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.opa.BufferedImageEntry;

/**
 * Both input ports are marked optional, and the parameter block is empty, so the operator has no
 * settings.
 */
@OpDefiner(
        name = "ImageGrayScale",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream",option = true),
                @Port(name = "imgIn", flowDataType = "/image/buf",option = true)},
        outputPorts = {
                @Port(name = "streamOut", flowDataType = "/dataStream"),
                @Port(name = "imgOut", flowDataType = "/image/buf")},
        parameters = "<parameters/>")
public class ImageGrayScale extends AbstractImgProcessOperator {
    public ImageGrayScale(final FlowNodeMetadata operatorMetadata,
                          final FlowNode parent, final EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Puts the result of ImageUtils.gray on the same entry and returns that entry, so the caller
    // sees the change on the object it passed in.
    protected BufferedImageEntry innerOperate(BufferedImageEntry bufferedImageEntry) {
        BufferedImage bufferedImage = bufferedImageEntry.getImage();
        bufferedImageEntry.setImage(ImageUtils.gray(bufferedImage));
        return bufferedImageEntry;
    }

    protected void operatorInitialize() {

    }

    protected void operatorDestroy() {

    }

    // Left empty because the declared parameters contain nothing to preset.
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

    }

    @Override
    protected void buildFeatureStates() {

    }
}
