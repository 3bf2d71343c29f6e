/*
 * Resizes each image passing through the operator with OpenCV, either by scaling both sides by one
 * ratio or to a fixed width and height. presetAttributes reads the mode and sizes from the
 * parameters, buildImageSize turns them into a target Size for each image, and innerOperate
 * resizes into a new Mat, sets it on the same entry and returns that entry.
 */
package org.gardavan.oyez.op.processing.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@OpDefiner(name = "OpenCVImageResize", type = "Processing", version = "1.0",
        portrait = "", computionFramework = "oyez", tags =
        @TagPair(name = "envDeps", value = "opencv"),
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream", option = true),
                @Port(name = "imgIn", flowDataType = "/image", option = true)
        }, outputPorts = {
                @Port(name = "streamOut", flowDataType = "/dataStream", option = true),
                @Port(name = "imgOut", flowDataType = "/image")
        },
        parameters = "<parameters/>"
)
public class OpenCVImageResize extends AbstractOpenCVImgProcessOperator {
    // When true the ratio is used; when false the fixed width and height are used instead.
    protected boolean scaleMode = true;
    protected double ratio = 1d;
    protected int height;
    protected int width;
    protected int interpolation;

    public OpenCVImageResize(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected ImageEntry innerOperate(ImageEntry imageEntry) {
        Mat dstMat = new Mat();
        // Both scale factors are 0, so OpenCV takes the output size from the given Size alone.
        Imgproc.resize(imageEntry.getImage(), dstMat,
                buildImageSize(imageEntry.getImage()), 0d, 0d, interpolation);
        imageEntry.setImage(dstMat);
        return imageEntry;
    }

    @Override
    protected void operatorDestroy() {

    }

    protected Size buildImageSize(Mat mat) {
        if (scaleMode) {
            // A 640x480 image with ratio 0.5 gives a target of 320x240.
            return new Size(mat.width() * ratio, mat.height() * ratio);
        } else {
            // Size takes width first; with the defaults of 0 for both, the target size is 0x0.
            return new Size(width, height);
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        scaleMode = parameters.getParameterValueAsBoolean("scaleMode", true);
        // Only the fields of the chosen mode are read, so the other mode's fields keep their
        // current values.
        if (scaleMode) {
            ratio = parameters.getParameterValueAsDouble("ratio", 1d);
        } else {
            height = parameters.getParameterValueAsInt("height", 0);
            width = parameters.getParameterValueAsInt("width", 0);
        }
        // The default 0 is OpenCV's nearest-neighbour interpolation code.
        interpolation = parameters.getParameterValueAsInt("interpolation", 0);
    }

    protected void buildFeatureStates() {
    }
}
