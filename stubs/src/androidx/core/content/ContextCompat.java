package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for androidx.core's ContextCompat (served only by Google's own repository): hands on to
 * the Context's own permission check.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null-permission check here, unlike androidx.
        return context.checkSelfPermission(permission);
    }
}
