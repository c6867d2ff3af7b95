package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android OpenCVLoader: loads the natives that org.openpnp:opencv ships for
 * this machine. There is no OpenCV Manager app, so initAsync reports what that load gave.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // Calls back at once, ignoring version and context; OpenCV's calls back after binding
        // OpenCV Manager.
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
