package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV's Android BaseLoaderCallback: a failure status is logged.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            // Only logged here; OpenCV's version shows an error dialog and finishes the activity.
            Log.e("OpenCVLoader", "OpenCV was not loaded, status " + status);
        }
    }
}
