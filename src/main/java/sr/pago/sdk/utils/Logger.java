/*
 * Thin static wrappers over android.util.Log. The caller supplies the tag, except for errors.
 */
package sr.pago.sdk.utils;

import android.util.Log;

public final class Logger {

    /**
     * Used only by logError, which logs the throwable's message together with its stack trace.
     */
    private static final String TAG = "SrPagoSDK";

    private Logger() {
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, error.getMessage(), error);
    }
}
