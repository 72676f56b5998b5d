/*
 * Checks that a profile the server answers with a 5xxx fault is sent again until it is taken, and
 * is not left pending afterwards.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class IdentifyUserRetryTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aServerFaultIsRetriedUntilTheProfileIsTaken() throws Exception {
        server.start(0);
        GameHost.start(server.port());
        // The code 5000001 starts with 5, which ErrorDecoder routes to callCircle, the path that
        // sends the request again.
        server.answer("/sdk/user/registry", 500, 5000001, 1);
        User user = new User();
        user.name = "Bo";
        AnalySDK.identifyUser("u-9", user);
        GameHost.settle();

        // The 500 is sent again after 10 s, and its 5xxx code asks the decoder for one more retry.
        assertEquals(3, server.received("/sdk/user/registry").size());
        assertNull(IdentifyUserTest.pendingUser());
    }
}
