/*
 * Static logging helpers gated by the public enabled flag, which starts false, so nothing is
 * written until a caller sets it; only the two error methods write to the Android log, while the
 * other methods have empty bodies.
 */
package app.ads;

import android.util.Log;

public final class DebugLog {
    public static boolean enabled = false;

    public static void ensureEnabled() {
    }

    public static void logException(String tag, Exception e) {
    }

    public static void logError(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorWithStack(String tag, String msg, Exception e) {
        if (enabled) {
            Log.e(tag, e.toString() + ":  [" + msg + "]");
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;
            // Each frame goes on its own log line, indented like a printed stack trace.
            for (int i = 0; i < length; i++) {
                Log.e(tag, "        at\t " + stackTrace[i].toString());
            }
        }
    }

    public static void logWarning() {
    }

    public static void logWarning(String tag, Exception e) {
    }

    public static void logTrace() {
    }

    public static void logTrace(String tag, Exception e) {
    }
}
