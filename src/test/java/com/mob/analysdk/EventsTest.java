/*
 * Checks which custom events reach the server: the server's config disables cheat, an empty name
 * is dropped, and a location set partway through lands on later events' common params.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void customEventsAreStoredWithTheirArgsAndLocationAndDisabledOrNamelessOnesAreNot() throws Exception {
        // Set before start, so the config that the SDK fetches on start already lists cheat.
        server.disableEvent = Arrays.asList("cheat");
        server.start(0);
        GameHost.start(server.port());
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("level", 3);
        AnalySDK.trackEvent("plain");
        AnalySDK.trackEvent("mapped", args);
        AnalySDK.trackEvent("json", new JSONObject().put("boss", "dragon"));
        AnalySDK.trackEvent("cheat");
        AnalySDK.trackEvent("");
        AnalySDK.setLocation(31.2, 121.5);
        AnalySDK.trackEvent("located");
        GameHost.runFor(30);

        HashMap<String, JSONObject> byName = GameHost.eventsByName(server);
        // Sorting makes the comparison exact: cheat and the empty name are absent, and startApp is
        // the event the SDK sends when it starts.
        assertEquals(Arrays.asList("json", "located", "mapped", "plain", "startApp"),
                byName.keySet().stream().sorted().toList());
        assertEquals(0, byName.get("plain").getJSONObject("args").length());
        assertEquals(3, byName.get("mapped").getJSONObject("args").getInt("level"));
        assertEquals("dragon", byName.get("json").getJSONObject("args").getString("boss"));
        JSONObject common = byName.get("located").getJSONObject("commonParams");
        // The coordinates come back as strings, and _networkType is wifi because GameHost.prepare
        // connects a Wi-Fi network.
        assertEquals("31.2", common.getString("_lati"));
        assertEquals("121.5", common.getString("_longi"));
        assertEquals("wifi", common.getString("_networkType"));
    }
}
