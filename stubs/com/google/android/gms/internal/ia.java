// Stand-in for Play Services code: the ads logger.
package com.google.android.gms.internal;

import android.util.Log;

public final class ia {
    private static final String TAG = "Ads";

    private ia() {
    }

    public static void d(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void f(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
