// Stand-in for the maker's Pdf2ImageDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.stream.transformer;

/**
 * The choices of Pdf2Image's parameters.
 */
public abstract class Pdf2ImageDescriptor {
    public enum ImageType {
        RGB, ARGB, BINARY, GRAY
    }

    public enum ImageFormat {
        PNG, JPEG, BMP, GIF
    }
}
