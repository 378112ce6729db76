/*
 * Static helpers for gated debug logging, a connectivity check through the application object, and
 * a persistent counter for request codes.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import lt.lanlelin.protegus_gmseg.AppContext;

public class Logger {

    // Writes to the log only when enabled is true.
    public static void log(boolean enabled, String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns false when there is no connectivity service or no active network.
        return info != null && info.isConnected();
    }

    /**
     * A new code on every call, kept across restarts, so that no two PendingIntents match.
     */
    public static synchronized int getRequestCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.request_codes", Context.MODE_PRIVATE);
        // The first call ever returns 1. Past Integer.MAX_VALUE, int addition wraps around to
        // negative codes.
        int code = prefs.getInt("last", 0) + 1;
        // apply updates the in-memory value at once, and the method is synchronized, so concurrent
        // calls in one process get different codes.
        prefs.edit().putInt("last", code).apply();
        return code;
    }
}
