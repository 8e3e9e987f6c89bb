/*
 * Small static helpers for the voice code: the private preferences file, random request ids, a
 * connectivity check, chunked logging, and toasts posted to the main thread.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zentalia.log.Logger;

import java.util.UUID;

public class AvsUtil {
    /**
     * Each log call carries at most 3000 characters, so a 7000-character message goes out as
     * pieces of 3000, 3000 and 1000.
     */
    private static final int LOG_CHUNK = 3000;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("lpvr_avs", Context.MODE_PRIVATE);
    }

    /**
     * Gives a new random UUID string on each call.
     */
    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * False both when there is no active network and when one exists but is not connected.
     */
    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Android's log cuts long lines: the message goes out in pieces. */
    public static void printLongLog(String tag, String msg) {
        // An empty message writes no log line at all, because the loop body does not run.
        for (int i = 0; i < msg.length(); i += LOG_CHUNK) {
            Logger.debug(tag, msg.substring(i, Math.min(msg.length(), i + LOG_CHUNK)));
        }
    }

    public static void showAuthToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    // Callers are on pool or native threads: toasts are shown from the main looper.
    private static void showToast(final Context context, final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast is built on the main thread when the posted task runs, from the
                // application context of the context that was passed in.
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        });
    }
}
