/*
 * Checks that behaviorEnd pairs with the behaviorStart of the same name and tag, and reports their
 * gap as _duration. It also checks that an end consumes its start, so a second end finds nothing.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class BehaviorTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anEndPairsWithItsStartOnNameAndTagAndConsumesIt() throws Exception {
        server.start(0);
        GameHost.start(server.port());
        HashMap<String, Object> startArgs = new HashMap<String, Object>();
        startArgs.put("map", "forest");
        AnalySDK.behaviorStart("battle", startArgs);
        AnalySDK.behaviorStart("battle", "wave-2", new HashMap<String, Object>());
        // Lets the SDK store both starts before the clock moves, so their start times fall before
        // the jump.
        GameHost.settle();
        // Idling the main looper for 4 s advances Robolectric's clock, which gives the 4000 ms
        // asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        HashMap<String, Object> endArgs = new HashMap<String, Object>();
        endArgs.put("won", true);
        AnalySDK.behaviorEnd("battle", endArgs);
        // This second untagged end has no start left, and the wave-3 end never had one, so neither
        // yields a battle event and the count stays at 2.
        AnalySDK.behaviorEnd("battle", null);
        AnalySDK.behaviorEnd("battle", "wave-3", null);
        AnalySDK.behaviorEnd("battle", "wave-2", null);
        GameHost.runFor(30);

        List<JSONObject> battles = new ArrayList<JSONObject>();
        for (JSONObject event : GameHost.events(server)) {
            if (event.getString("eventName").equals("battle")) {
                battles.add(event.getJSONObject("args"));
            }
        }
        assertEquals(2, battles.size());
        for (JSONObject battle : battles) {
            assertEquals(4000, battle.getLong("_duration"));
            assertEquals(battle.getLong("_endTime") - battle.getLong("_startTime"), battle.getLong("_duration"));
        }
        // The order of the two events is not fixed, so the untagged one is found by its s_map key.
        // Start args come back prefixed s_ and end args e_.
        JSONObject untagged = battles.get(0).has("s_map") ? battles.get(0) : battles.get(1);
        assertEquals("forest", untagged.getString("s_map"));
        assertEquals(true, untagged.getBoolean("e_won"));
    }
}
