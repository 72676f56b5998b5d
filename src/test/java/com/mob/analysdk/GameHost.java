package com.mob.analysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.AnalyticsServer;

/**
 * The host game's part on Robolectric: the app's meta-data, a connected Wi-Fi network and the
 * proxy settings that send the SDK's requests to the server stand-in; then ways to let the SDK's
 * threads, the clock and the main looper run.
 */
public class GameHost {
    /**
     * The tests build their AnalyticsServer with the same key and secret, so the two match.
     */
    public static final String APP_KEY = "demoKey";
    public static final String APP_SECRET = "demoSecret";

    /** Readies the app before AnalySDK is first touched. */
    public static void prepare(int serverPort) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("MobSDK-AppKey", APP_KEY);
        metaData.putString("MobSDK-AppSecret", APP_SECRET);
        metaData.putString("AnalySDK-Channel", "demoChannel");
        // The meta-data must be in place before AnalySDK first reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Subtype 0 with Wi-Fi. EventsTest expects "_networkType" to be "wifi".
        connect(ConnectivityManager.TYPE_WIFI, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
    }

    /** Gives the device a connected network of that type and subtype. */
    public static void connect(int type, int subtype) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Readies the app and starts the SDK as a game's first call does, up to its config. */
    public static void start(int serverPort) throws ClassNotFoundException {
        prepare(serverPort);
        // Initializing the class runs AnalySDK's static start, which creates the "AnalySDKImpl"
        // thread.
        Class.forName(AnalySDK.class.getName());
        // Runs what the start queued on the SDK thread, up to the config.
        shadowOf(sdkLooper()).idle();
    }

    /** Runs the SDK's queue, then the scan after seconds of clock, then the uploads and their results. */
    public static void runFor(int seconds) throws InterruptedException {
        Looper sdk = sdkLooper();
        // idle runs what is queued now; idleFor then moves the clock so that the delayed scan
        // fires.
        shadowOf(sdk).idle();
        shadowOf(sdk).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Waits for the upload threads to end and runs their results on the main looper, until none is left. */
    public static void settle() throws InterruptedException {
        // The 60 s cap keeps a stuck upload from hanging the test. It matches UploadTask's retry
        // window.
        long deadline = System.currentTimeMillis() + 60000;
        shadowOf(sdkLooper()).idle();
        // Results posted to the main looper can start new uploads, so both are checked on every
        // round.
        while ((uploading() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The upload threads are real threads, and the sleep gives them time to run.
            Thread.sleep(20);
        }
    }

    private static boolean uploading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Uploads and profile sends run on threads with these names.
            if (thread.getName().equals("uploadLog") || thread.getName().equals("identifyUser")) {
                return true;
            }
        }
        return false;
    }

    private static Looper sdkLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AnalySDKImpl")) {
                return looper;
            }
        }
        // Called before start, there is no SDK thread to find.
        throw new IllegalStateException("AnalySDK has not started");
    }

    /** The events that the server received, one object each, batches opened. */
    public static List<JSONObject> events(AnalyticsServer server) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String body : server.received("/sdk/event/track")) {
            events.addAll(events(body));
        }
        return events;
    }

    /** The events that the server received, by name; the last one of each name. */
    public static HashMap<String, JSONObject> eventsByName(AnalyticsServer server) throws Exception {
        HashMap<String, JSONObject> byName = new HashMap<String, JSONObject>();
        for (JSONObject event : events(server)) {
            // A later event of the same name replaces the earlier one.
            byName.put(event.getString("eventName"), event);
        }
        return byName;
    }

    /** The events of one request's body, a batch opened. */
    public static List<JSONObject> events(String body) throws Exception {
        // A body is either a batch array or a single event object.
        JSONArray batch = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (int i = 0; i < batch.length(); i++) {
            events.add(batch.getJSONObject(i));
        }
        return events;
    }
}
