/*
 * Checks that starting the SDK against a local server fetches /sdk/config once. It also checks
 * that a startApp event goes up after the server's scan interval, carrying a 32-hex-digit session
 * id, the device id as userId, the channel and a current time.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadingTheSdkRecordsTheStartWithTheServersConfig() throws Exception {
        server.scanInterval = 12;
        server.start(0);
        GameHost.start(server.port());
        // This is counted right after GameHost.start, so the config request must already have been
        // made during start.
        assertEquals(1, server.received("/sdk/config").size());

        // The server's scanInterval of 12 s replaces the default 30 s.
        GameHost.runFor(12);
        List<JSONObject> events = GameHost.events(server);
        assertEquals(1, events.size());
        JSONObject start = events.get(0);
        assertEquals("startApp", start.getString("eventName"));
        JSONObject common = start.getJSONObject("commonParams");
        assertTrue(common.getString("_sessionId").matches("[0-9a-f]{32}"));
        assertEquals(common.getString("_duid"), start.getString("userId"));
        assertEquals("demoChannel", common.getString("_channel"));
        // The time is in milliseconds and may be up to a minute away from the test's own clock.
        assertTrue(Math.abs(start.getLong("time") - System.currentTimeMillis()) < 60000);
    }
}
