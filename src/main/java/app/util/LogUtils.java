/*
 * Sends error, info and warning text to the Android log under one fixed tag. A message is dropped
 * when logging is switched off or the text is null.
 */
package app.util;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "FastBle";
    /**
     * This field is public and mutable, so setting it to false silences all three methods at once.
     */
    public static boolean enabled = true;
    public static void logError(String text) {
        if (enabled && text != null)
            Log.e(TAG, text);
    }
    public static void logInfo(String text) {
        if (enabled && text != null)
            Log.i(TAG, text);
    }
    public static void logWarn(String text) {
        if (enabled && text != null)
            Log.w(TAG, text);
    }
}
