/*
 * Gates Android logging by one shared, mutable level. A message is written only when level is at
 * least its threshold: errors need 1, warnings 2 and debug info 3, while 0 silences everything.
 * Warnings are written at info priority.
 */
package com.velratec.iap.googleplay;

import android.util.Log;

public final class IapDebug
{
    public final static int LEVEL_DISABLED = 0;
    public final static int LEVEL_ERRORS_ONLY = 1;
    public final static int LEVEL_ERRORS_AND_WARNINGS = 2;
    public final static int LEVEL_VERBOSE = 3;

    public static int level = LEVEL_ERRORS_ONLY;

    public static void logDebug(String tag, String msg) {
        if (level >= LEVEL_VERBOSE)
            Log.d(tag, "[Info] " + msg);
    }

    public static void logError(String tag, String msg) {
        if (level >= LEVEL_ERRORS_ONLY)
            Log.e(tag, "[Error] " + msg);
    }

    public static void logWarning(String tag, String msg) {
        if (level >= LEVEL_ERRORS_AND_WARNINGS)
            Log.i(tag, "[Warning] " + msg);
    }
}
