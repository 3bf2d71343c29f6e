// Stand-in for the maker's BufferedImageEntry: only the members this project calls.
package org.gardavan.sengee.opa;

import java.awt.image.BufferedImage;

/**
 * A stream entry holding a decoded image and its format name ("png", "jpg", ...).
 */
public class BufferedImageEntry extends StreamEntry {
    protected String type;
    protected BufferedImage image;

    public BufferedImageEntry(String streamName) {
        super(streamName);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
