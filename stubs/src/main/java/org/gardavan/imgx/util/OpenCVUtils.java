// Stand-in for the maker's OpenCVUtils: only the members this project calls, over the real OpenCV Java binding.
package org.gardavan.imgx.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Encodes and decodes OpenCV images. The native library (Core.NATIVE_LIBRARY_NAME) is loaded from
 * java.library.path, which the node's start and the tests point at the unpacked OpenCV natives.
 */
public abstract class OpenCVUtils {
    static {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** Decodes an encoded image (png, jpg, ...) as it is stored; IOException when it isn't one. */
    public static Mat inputStream2Mat(InputStream inputStream) throws IOException {
        Mat mat = Imgcodecs.imdecode(new MatOfByte(inputStream.readAllBytes()), Imgcodecs.IMREAD_UNCHANGED);
        if (mat.empty()) {
            throw new IOException("The stream is not an image OpenCV can decode!");
        }
        return mat;
    }

    /** The image encoded as PNG. */
    public static InputStream mat2InputStream(Mat mat) {
        return mat2InputStream(mat, ".png");
    }

    /** The image encoded in the format of the extension (".png", ".jpg", ...). */
    public static InputStream mat2InputStream(Mat mat, String extension) {
        MatOfByte buffer = new MatOfByte();
        if (!Imgcodecs.imencode(extension, mat, buffer)) {
            throw new IllegalArgumentException(String.format("Encode image as '%s' failed!", extension));
        }
        return new ByteArrayInputStream(buffer.toArray());
    }
}
