package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which is not served as a jar here: a plain
 * Activity.
 */
public class AppCompatActivity extends Activity {
}
