/*
 * Checks what happens to stored events when an upload to /sdk/event/track fails. Each step arms
 * one answer on the server, then track adds an event, runs the scan and returns the events each
 * new request carried. A row that was kept therefore shows up again in the next request.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class UploadErrorTest {
    private static final String TRACK = "/sdk/event/track";
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rowsAreKeptOnAFailureRetriedOnAServerFaultAndDeletedWhenRefusedForGood() throws Exception {
        server.start(0);
        GameHost.start(server.port());
        // HTTP 500 keeps a and startApp stored, so they go up again together with b.
        server.answer(TRACK, 500, 5000001, 1);
        assertEquals(Arrays.asList("a,startApp"), track("a"));
        // A 200 carrying code 4000002 also keeps the rows, which come back with c.
        server.answer(TRACK, 200, 4000002, 1);
        assertEquals(Arrays.asList("a,b,startApp"), track("b"));
        // A 5xxx code sends the same request again at once.
        server.answer(TRACK, 200, 5000001, 1);
        // The answer is armed for one request only, so the immediate retry gets a plain 200 and
        // the rows are deleted. That is why d then goes up alone.
        assertEquals(Arrays.asList("a,b,c,startApp", "a,b,c,startApp"), track("c"));
        assertEquals(Arrays.asList("d"), track("d"));
        // Code 4109001 drops e without a retry, so f goes up alone.
        server.answer(TRACK, 200, 4109001, 1);
        assertEquals(Arrays.asList("e"), track("e"));
        assertEquals(Arrays.asList("f"), track("f"));
    }

    /** Tracks an event, lets the scan run, and gives the event names of each request it made. */
    private List<String> track(String name) throws Exception {
        // Requests are counted before the event so that only the new ones are returned.
        int before = server.received(TRACK).size();
        AnalySDK.trackEvent(name);
        GameHost.runFor(30);
        List<String> requests = new ArrayList<String>();
        for (String body : server.received(TRACK).subList(before, server.received(TRACK).size())) {
            List<String> names = new ArrayList<String>();
            for (JSONObject event : GameHost.events(body)) {
                names.add(event.getString("eventName"));
            }
            // Names are sorted and joined, as in "a,b,startApp", so their order within a request
            // doesn't matter.
            requests.add(String.join(",", names.stream().sorted().toList()));
        }
        return requests;
    }
}
