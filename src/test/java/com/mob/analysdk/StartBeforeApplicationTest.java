/*
 * Checks, under Robolectric, that AnalySDK loaded while no Application can be found still records
 * its start once one exists. The test hides the Application from ActivityThread and
 * RuntimeEnvironment, loads the class, and puts all three back. It then tracks one event and lets
 * GameHost run the scan, and the server must hold both that event and startApp.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import server.AnalyticsServer;

/** The start job when the game loads AnalySDK before its Application exists (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class StartBeforeApplicationTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCallAfterTheApplicationExistsStartsTheSdkAndIsRecorded() throws Exception {
        server.start(0);
        GameHost.prepare(server.port());
        // The class loads while ActivityThread, and Robolectric's fallback behind it, has no Application.
        Application app = RuntimeEnvironment.getApplication();
        Object activityThread = RuntimeEnvironment.getActivityThread();
        ReflectionHelpers.setField(activityThread, "mInitialApplication", null);
        // The supplier is kept before it is cleared so that the restore steps below can put it
        // back.
        Object supplier = ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "applicationSupplier");
        ReflectionHelpers.setStaticField(RuntimeEnvironment.class, "applicationSupplier", null);
        RuntimeEnvironment.application = null;
        // Class.forName runs AnalySDK's static initialisation now, while all three sources are
        // null. The hide, load and restore order is what this test depends on.
        Class.forName(AnalySDK.class.getName());
        RuntimeEnvironment.application = app;
        ReflectionHelpers.setStaticField(RuntimeEnvironment.class, "applicationSupplier", supplier);
        ReflectionHelpers.setField(activityThread, "mInitialApplication", app);

        AnalySDK.trackEvent("levelUp");
        GameHost.runFor(30);
        // The names are sorted, so the order in which the two events reach the server doesn't
        // matter.
        assertEquals(Arrays.asList("levelUp", "startApp"),
                GameHost.eventsByName(server).keySet().stream().sorted().toList());
    }
}
