// Stand-in for the maker's ImageUtils: only the members this project calls.
package org.gardavan.datax.util.img;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Pixel operations on java.awt images and their encoding.
 */
public abstract class ImageUtils {

    /**
     * Each colour channel c becomes (c - 128) * (1 + contrast) + 128 + brightness * 255, clipped to
     * 0..255: brightness and contrast run from -1 to 1, and 0, 0 leaves the image as it is. Alpha is
     * kept.
     */
    public static BufferedImage adjustBrightnessAndContrast(BufferedImage image, double brightness,
            double contrast) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = adjust((argb >> 16) & 0xff, brightness, contrast);
                int g = adjust((argb >> 8) & 0xff, brightness, contrast);
                int b = adjust(argb & 0xff, brightness, contrast);
                out.setRGB(x, y, (argb & 0xff000000) | (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    protected static int adjust(int c, double brightness, double contrast) {
        long v = Math.round((c - 128) * (1 + contrast) + 128 + brightness * 255);
        return (int) Math.max(0, Math.min(255, v));
    }

    /**
     * Multiplies every pixel's alpha by transparency (0 clear .. 1 as it is); 1 or more returns the
     * image itself.
     */
    public static BufferedImage adjustTransparency(BufferedImage image, double transparency) {
        if (transparency >= 1.0) {
            return image;
        }
        double t = Math.max(0, transparency);
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int a = (int) Math.round(((argb >>> 24) & 0xff) * t);
                out.setRGB(x, y, (a << 24) | (argb & 0xffffff));
            }
        }
        return out;
    }

    /**
     * Takes the colour out and keeps the image's layout and alpha: each pixel's channels become its
     * lightness, (max + min) / 2 of r, g, b.
     */
    public static BufferedImage decoloring(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                int l = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
                out.setRGB(x, y, (argb & 0xff000000) | (l << 16) | (l << 8) | l);
            }
        }
        return out;
    }

    /**
     * A one-channel gray image (TYPE_BYTE_GRAY) of the luminance 0.299 r + 0.587 g + 0.114 b.
     */
    public static BufferedImage gray(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int l = (int) Math.round(0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff)
                        + 0.114 * (argb & 0xff));
                out.getRaster().setSample(x, y, 0, Math.min(255, l));
            }
        }
        return out;
    }

    /**
     * Encodes the image in the format (an ImageIO format name: png, jpg, JPEG, bmp, gif). A format
     * that can't hold the image's alpha (jpg) gets it drawn on white first; an unknown format throws
     * IOException.
     */
    public static InputStream bufferedImage2InputStream(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, bos)) {
            if (!image.getColorModel().hasAlpha()) {
                throw new IOException(String.format("There is no image writer for format '%s'!", format));
            }
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            return bufferedImage2InputStream(rgb, format);
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }
}
