package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which only Google's own repository serves:
 * a plain Activity.
 */
public class AppCompatActivity extends Activity {
}
