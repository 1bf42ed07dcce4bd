/*
 * Static holder of the SDK's preference file name and the application context.
 */
package sr.pago.sdk.object;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class Global {

    static final String PREFERENCES = "sr.pago.sdk";
    /** The application the SDK runs in, kept by the first reader created. */
    public static Context context;

    private Global() {
    }

    public static boolean isInDebugMode(Context context) {
        // Every call stores the application context, which PaymentService.url falls back on when
        // it is given a null context.
        Global.context = context.getApplicationContext();
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getStringKey(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }
}
