// Stand-in for DebugLog of the maker's utility library (com.utility): debug logging through android.util.Log.
package com.utility;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
