/*
 * Adjusts the brightness, contrast and transparency of images as a processing operator with
 * optional stream and image inputs. presetAttributes loads the three settings into fields, and
 * innerOperate applies them to each image entry.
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

@OpDefiner(name = "ImageAdjuster", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true),
		@Port(name = "imgIn", flowDataType = "/image/buf", option = true) }, outputPorts = {
				@Port(name = "streamOut", flowDataType = "/dataStream"),
				@Port(name = "imgOut", flowDataType = "/image/buf") }, parameters = "<parameters/>")
public class ImageAdjuster extends AbstractImgProcessOperator {
	// These three settings are written by presetAttributes and read on every innerOperate call.
	protected double brightness;
	protected double contrast;
	protected double transparency;

	public ImageAdjuster(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}
	
	// Transparency is applied to the image already adjusted for brightness and contrast, and the
	// result is stored back into the same entry that is returned.
	protected BufferedImageEntry innerOperate(
			BufferedImageEntry bufferedImageEntry) {
		BufferedImage bufferedImage = bufferedImageEntry.getImage();
		bufferedImage = ImageUtils.adjustBrightnessAndContrast(bufferedImage,
				brightness, contrast);
		bufferedImageEntry.setImage(ImageUtils.adjustTransparency(bufferedImage,
				transparency));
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
		// The second argument of each lookup is the fallback, so brightness and contrast default
		// to 0.0 and transparency to 1.0.
		brightness = parameters.getParameterValueAsDouble("brightness", 0.0);
		contrast = parameters.getParameterValueAsDouble("contrast", 0.0);
		transparency = parameters.getParameterValueAsDouble("transparency", 1.0);
	}
	
	@Override
	protected void buildFeatureStates() {

	}

}
