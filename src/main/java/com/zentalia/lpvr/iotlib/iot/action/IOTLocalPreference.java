/*
 * A static store over one private SharedPreferences file. It holds per-uid device registration
 * flags and JSON under prefixed keys, plus a single account's username, refresh token, access
 * token and expiry. Every accessor uses the static field, so init must run first. All writes use
 * apply().
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IoT 本地存储：设备注册信息与账号 Token
 */
public class IOTLocalPreference {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("iot_local_preference", Context.MODE_PRIVATE);
    }

    /**
     * The key is "registered_" + uid. It reads false when nothing was saved for that uid.
     */
    public static boolean isRegistered(String uid) {
        return preferences.getBoolean("registered_" + uid, false);
    }

    public static String getRegisteredDevice(String uid) {
        return preferences.getString("registered_device_" + uid, null);
    }

    public static void saveRegistered(String uid) {
        preferences.edit().putBoolean("registered_" + uid, true).apply();
    }

    public static void saveRegisteredDevice(String uid, String json) {
        preferences.edit().putString("registered_device_" + uid, json).apply();
    }

    public static void saveConnected(String uid) {
        preferences.edit().putBoolean("connected_" + uid, true).apply();
    }

    public static void saveAccount(String username, String refreshToken) {
        preferences.edit().putString("username", username).putString("refresh_token", refreshToken).apply();
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds.
     */
    public static void saveToken(String accessToken, long expiresAt) {
        preferences.edit().putString("access_token", accessToken).putLong("expires_at", expiresAt).apply();
    }

    /**
     * Removes only the account keys. Registration entries stay.
     */
    public static void clearAccount() {
        preferences.edit().remove("username").remove("refresh_token").remove("access_token").remove("expires_at").apply();
    }

    public static String getUsername() {
        return preferences.getString("username", null);
    }

    public static String getRefreshToken() {
        return preferences.getString("refresh_token", null);
    }

    public static String getAccessToken() {
        return preferences.getString("access_token", null);
    }

    /**
     * Returns 0 when nothing is saved, a time always in the past.
     */
    public static long getExpiresAt() {
        return preferences.getLong("expires_at", 0);
    }
}
