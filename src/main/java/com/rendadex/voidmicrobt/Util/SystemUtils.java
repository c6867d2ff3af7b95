/*
 * Tells whether the topmost running task belongs to this app's package, using ActivityManager's
 * running-task list.
 */
package com.rendadex.voidmicrobt.Util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtils {

    /**
     * Whether this app's task is the top one.
     */
    public static boolean isCurAppTop(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // An empty list or a task with no top activity counts as not on top.
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
    }
}
