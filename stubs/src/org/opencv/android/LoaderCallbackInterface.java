package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback type (the Android SDK of OpenCV is not served; the
 * Java package org.openpnp:opencv is).
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    /**
     * OpenCV's interface also declares onPackageInstall and more status codes.
     */
    void onManagerConnected(int status);
}
