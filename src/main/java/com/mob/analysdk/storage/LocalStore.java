package com.mob.analysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and state, kept in SharedPreferences: the user, the pending profile, the base
 * times that turn elapsed realtime into wall time, and the server's upload config.
 */
public class LocalStore {
    /**
     * One store per process, built on the application context.
     */
    private static LocalStore instance;
    private final SharedPreferences prefs;

    private LocalStore(Context context) {
        // Tests read "pendingUser" from this file name directly.
        prefs = context.getSharedPreferences("AnalySDK_Store", Context.MODE_PRIVATE);
    }

    public static synchronized LocalStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocalStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    public void setUserId(String userId) {
        // commit writes synchronously, so the value is on disk when the call returns.
        prefs.edit().putString("userId", userId).commit();
    }

    /**
     * The profile still waiting to be sent. Tests expect none left once the server has taken or
     * refused it.
     */
    public void setPendingUser(String user) {
        prefs.edit().putString("pendingUser", user).commit();
    }

    public long getBaseTime() {
        // 0 until a base time has been set.
        return prefs.getLong("baseTime", 0);
    }

    public void setBaseTime(long time) {
        prefs.edit().putLong("baseTime", time).commit();
    }

    public long getBaseElapsedRealtime() {
        return prefs.getLong("baseElapsedRealtime", 0);
    }

    public void setBaseElapsedRealtime(long time) {
        prefs.edit().putLong("baseElapsedRealtime", time).commit();
    }

    public int getMaxBatchEvent() {
        // 50 until the server's config sets another value.
        return prefs.getInt("maxBatchEvent", 50);
    }

    public void setMaxBatchEvent(int count) {
        prefs.edit().putInt("maxBatchEvent", count).commit();
    }

    /** The networks to upload on, in list-string form such as "[wifi, 4g]". */
    public String getUploadNetwork() {
        // The default allows every listed network.
        return prefs.getString("uploadNetwork", "[wifi, 2g, 3g, 4g, 5g]");
    }

    public void setUploadNetwork(String networks) {
        prefs.edit().putString("uploadNetwork", networks).commit();
    }

    /** Seconds from the last event to the upload. */
    public int getScanInterval() {
        // 30 seconds by default. The tests run 30 s of clock to reach the upload.
        return prefs.getInt("scanInterval", 30);
    }

    public void setScanInterval(int seconds) {
        prefs.edit().putInt("scanInterval", seconds).commit();
    }

    /** The event names not to store, in list-string form; never null. */
    public String getDisableEvent() {
        return prefs.getString("disableEvent", "");
    }

    public void setDisableEvent(String events) {
        prefs.edit().putString("disableEvent", events).commit();
    }
}
