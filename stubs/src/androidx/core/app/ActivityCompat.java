package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for androidx.core's ActivityCompat (served only by Google's own repository): hands on to
 * the Activity's own permission request.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the Activity directly, with no fallback below API 23, unlike androidx.
        activity.requestPermissions(permissions, requestCode);
    }
}
