/*
 * The single logging entry point for the SDK, with three levels. Each call checks logImpl at that
 * moment, so an implementation installed later applies from the next line on. Only debug is gated
 * by debugEnabled; info and error always go out.
 */
package radar.sdk.internal.base.util;

import radar.sdk.internal.base.LogImpl;

import android.util.Log;

/**
 * Goes to logImpl when the app set one, else to android.util.Log. Debug lines only while debug is
 * enabled.
 */
public class LogUtil {
    public static final String TAG = "Radar";
    /**
     * Static and unsynchronized; null means output goes to android.util.Log.
     */
    public static LogImpl logImpl;
    /**
     * Off by default, so debug lines are dropped before they reach either target.
     */
    public static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean debugEnabled) {
        LogUtil.debugEnabled = debugEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Uses the shared Radar tag; debugWithTag lets a caller choose its own.
     */
    public static void debug(String msg) {
        debugWithTag(TAG, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        if (!debugEnabled) {
            return;
        }
        if (logImpl != null) {
            logImpl.debug(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        if (logImpl != null) {
            logImpl.info(TAG, msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void error(Throwable throwable) {
        if (logImpl != null) {
            logImpl.error(TAG, throwable);
        } else {
            // Log.e takes a message, and the empty one leaves the throwable and its stack trace as
            // the entire entry.
            Log.e(TAG, "", throwable);
        }
    }
}
