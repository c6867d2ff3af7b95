package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

/**
 * Stand-in for OpenCV's Android Utils: copies pixels between a Bitmap and a Mat. bitmapToMat gives
 * an RGBA Mat; matToBitmap takes a grey, RGB or RGBA Mat of the bitmap's size.
 */
public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            // getPixels gives unpremultiplied colours, whereas OpenCV's copies the bitmap's
            // stored, premultiplied bytes.
            data[i * 4] = (byte) Color.red(pixels[i]);
            data[i * 4 + 1] = (byte) Color.green(pixels[i]);
            data[i * 4 + 2] = (byte) Color.blue(pixels[i]);
            data[i * 4 + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        // No size or type check here; OpenCV's fails unless the Mat is 8-bit, 1, 3 or 4 channels,
        // bitmap-sized.
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        // Written as the bitmap's own RGBA bytes, which an immutable bitmap takes as well.
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            rgba[i * 4] = data[i * channels];
            rgba[i * 4 + 1] = data[i * channels + (channels >= 3 ? 1 : 0)];
            rgba[i * 4 + 2] = data[i * channels + (channels >= 3 ? 2 : 0)];
            rgba[i * 4 + 3] = channels == 4 ? data[i * channels + 3] : (byte) 255;
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
    }
}
