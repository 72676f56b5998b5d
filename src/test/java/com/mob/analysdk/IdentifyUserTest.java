/*
 * Checks that identifyUser sends one profile to the registry path and that later events carry its
 * user id, both on the record and in common params. Neither an accepted profile nor one refused
 * for good stays pending in the store.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class IdentifyUserTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theProfileIsSentAndItsUserIdGoesOnLaterEvents() throws Exception {
        server.start(0);
        GameHost.start(server.port());
        User user = new User();
        user.name = "Ann";
        user.age = 30;
        AnalySDK.identifyUser("u-1", user);
        // An empty user id sends no profile, which is why only one arrives below.
        AnalySDK.identifyUser("", user);
        AnalySDK.trackEvent("after");
        GameHost.runFor(30);

        List<String> profiles = server.received("/sdk/user/registry");
        assertEquals(1, profiles.size());
        JSONObject profile = new JSONObject(profiles.get(0));
        assertEquals("u-1", profile.getString("userId"));
        assertEquals("Ann", profile.getJSONObject("info").getString("name"));
        assertEquals(30, profile.getJSONObject("info").getInt("age"));
        assertNull(pendingUser());
        for (JSONObject event : GameHost.events(server)) {
            if (event.getString("eventName").equals("after")) {
                assertEquals("u-1", event.getString("userId"));
                assertEquals("u-1", event.getJSONObject("commonParams").getString("_userId"));
            }
        }

        // A profile refused for good (4109001) is not kept pending either.
        server.answer("/sdk/user/registry", 403, 4109001, 1);
        // ErrorDecoder routes 4109001 to callNormal, so this profile is neither retried nor kept,
        // and the count rises by exactly one.
        AnalySDK.identifyUser("u-2", user);
        GameHost.settle();
        assertEquals(2, server.received("/sdk/user/registry").size());
        assertNull(pendingUser());
    }

    /**
     * Reads the pendingUser key straight from the AnalySDK_Store preferences that LocalStore
     * writes; null means no profile is waiting to be sent. IdentifyUserRetryTest uses it too.
     */
    static String pendingUser() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AnalySDK_Store", Context.MODE_PRIVATE);
        return prefs.getString("pendingUser", null);
    }
}
