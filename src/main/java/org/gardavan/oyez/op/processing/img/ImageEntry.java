/*
 * A stream entry that also holds a decoded OpenCV image and its type, the file extension used to
 * decode the image and to encode it again.
 */
package org.gardavan.oyez.op.processing.img;

import org.gardavan.sengee.opa.StreamEntry;
import org.opencv.core.Mat;

public class ImageEntry extends StreamEntry {
    protected String type;
    protected Mat image;

    public ImageEntry(String streamName) {
        super(streamName);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Mat getImage() {
        return image;
    }

    public void setImage(Mat image) {
        this.image = image;
    }
}
