/*
 * Checks that uploads follow the server's config. Nothing goes up on Wi-Fi when only 4g is listed.
 * After switching to LTE, the five stored events go up in requests of at most two, and they are
 * then deleted, so a later event goes up alone.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storedEventsGoUpOnAListedNetworkInBatchesOfAtMostMaxBatchEventThenAreDeleted() throws Exception {
        // With maxBatchEvent 2, the five events (startApp and a to d) need three requests: 2, 2
        // and 1.
        server.maxBatchEvent = 2;
        server.uploadNetwork = Arrays.asList("4g");
        server.start(0);
        GameHost.start(server.port());
        AnalySDK.trackEvent("a");
        AnalySDK.trackEvent("b");
        AnalySDK.trackEvent("c");
        GameHost.runFor(30);
        // Wi-Fi is not in the server's uploadNetwork.
        assertEquals(0, server.received("/sdk/event/track").size());

        GameHost.connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        AnalySDK.trackEvent("d");
        GameHost.runFor(30);
        // startApp and a to d: two batches of two and one event alone.
        List<String> shapes = new ArrayList<String>();
        for (String body : server.received("/sdk/event/track")) {
            // A body starting with "[" is a JSON array of events, while a lone event is sent as an
            // object.
            shapes.add(body.startsWith("[") ? "batch" : "alone");
        }
        assertEquals(Arrays.asList("alone", "batch", "batch"), shapes.stream().sorted().toList());
        assertEquals(5, GameHost.events(server).size());

        AnalySDK.trackEvent("e");
        GameHost.runFor(30);
        // Six in all: the five already received plus e. This shows that none of startApp or a to d
        // was sent again.
        assertEquals(6, GameHost.events(server).size());
        assertEquals("e", GameHost.events(server).get(5).getString("eventName"));
    }
}
