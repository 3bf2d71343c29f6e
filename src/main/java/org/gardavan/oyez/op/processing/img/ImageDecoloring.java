/*
 * Registers an image-processing operator that swaps the picture held in each image entry for the
 * result of ImageUtils.decoloring. Its setup, feature-state and teardown hooks are empty, so
 * innerOperate is the only hook with behavior; it changes the entry it receives and hands that
 * same entry back.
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
 * Both input ports are marked optional, and the empty parameters string declares no settings,
 * which matches the empty presetAttributes.
 */
@OpDefiner(name="ImageDecoloring", type="Processing", version = "1.0",portrait = "", computionFramework = "oyez",
		inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream", option = true),
				@Port(name = "imgIn", flowDataType = "/image/buf", option = true)},
		outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream"),
				@Port(name = "imgOut", flowDataType = "/image/buf")},
		parameters = "")
public class ImageDecoloring extends AbstractImgProcessOperator {

	public ImageDecoloring(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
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
	protected BufferedImageEntry innerOperate(
			BufferedImageEntry bufferedImageEntry) {
		BufferedImage bufferedImage = bufferedImageEntry.getImage();
		// The entry object is updated in place and no new entry is built, so the caller gets back
		// the very instance it passed in.
		bufferedImageEntry.setImage(ImageUtils.decoloring(bufferedImage));
		return bufferedImageEntry;
	}

	@Override
	protected void operatorDestroy() {
	}
}
