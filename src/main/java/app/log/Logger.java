/*
 * Writes to Android's log at info, warn or error level; String.valueOf turns a null message into
 * the text null.
 */
package app.log;

import android.util.Log;

public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
