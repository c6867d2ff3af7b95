package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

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
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels >= 3 ? data[i * channels + 1] & 0xff : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xff : r;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
