/*
 * Loads the native-lib shared library once, when the class is initialized, and exposes six static
 * native methods. Three take a width, a height and an int pixel array; the other three take byte
 * arrays.
 */
package com.rendadex.potracelib;

import android.graphics.Path;

public class PotraceClass {
    static {
        System.loadLibrary("native-lib");
    }
    public static native String garyMapToPath(int width, int height, int[] realRGB);
    public static native Path garyMapToJavaPath(int width, int height, int[] realRGB);
    public static native double[] garyMapToPathDouble(int width, int height, int[] realRGB);
    public static native byte[] MiniZCompress(byte[] data);
    public static native byte[] MiniZDecompress(byte[] data, int rawDataLength, int unCompressDataLength);
    public static native byte[] MyClassDecompress(byte[] data);
}
