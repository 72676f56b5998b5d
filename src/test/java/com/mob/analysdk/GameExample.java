/*
 * Walks one game session through AnalySDK with no assertions: custom events with and without args,
 * a user profile, the user and role lifecycle, a payment, and two overlapping timed battles. What
 * the SDK sends is meant to be read on the server side, not checked here.
 */
package com.mob.analysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

/**
 * The library's example: a game's calls to AnalySDK, with Robolectric as the Android host, against
 * the server stand-in started on port server.port (see README). Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // Integer.getInteger reads the server.port system property and falls back to 8080. Nothing
        // here starts a server, so one must already be listening there.
        GameHost.start(Integer.getInteger("server.port", 8080));
        AnalySDK.setLocation(31.2, 121.5);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("level", 1);
        AnalySDK.trackEvent("tutorialDone");
        AnalySDK.trackEvent("levelUp", args);
        AnalySDK.trackEvent("itemFound", new JSONObject().put("item", "sword"));

        User user = new User();
        user.name = "Ann";
        user.gender = "f";
        user.age = 30;
        // The profile goes to the user registry on its own request, apart from the event uploads.
        AnalySDK.identifyUser("player-1", user);
        GameUserEvent player = new GameUserEvent();
        player.setUserId("player-1");
        player.nickname = "ann";
        AnalySDK.userRegist(player);
        AnalySDK.userLogin(player);
        AnalySDK.userUpdate(player);

        RoleEvent role = new RoleEvent();
        role.setUserId("player-1");
        role.roleId = "knight-1";
        role.roleName = "Knight";
        role.roleLevel = 1;
        AnalySDK.roleCreate(role);
        AnalySDK.roleLogin(role);
        AnalySDK.roleUpdate(role);
        PayEvent pay = new PayEvent();
        pay.setUserId("player-1");
        pay.roleId = "knight-1";
        pay.amount = 6.0;
        pay.currency = "CNY";
        pay.item = "gems";
        AnalySDK.trackPayEvent(pay);

        HashMap<String, Object> battle = new HashMap<String, Object>();
        battle.put("map", "forest");
        AnalySDK.behaviorStart("battle", battle);
        HashMap<String, Object> wave = new HashMap<String, Object>();
        wave.put("enemies", 12);
        AnalySDK.behaviorStart("battle", "wave-1", wave);
        // Lets both starts reach the database before the main looper moves the clock 5 s, so each
        // battle ends 5000 ms after it starts.
        GameHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AnalySDK.behaviorEnd("battle", new HashMap<String, Object>());
        AnalySDK.behaviorEnd("battle", "wave-1", new HashMap<String, Object>());
        // Thirty seconds of clock reaches the default 30 s scan interval, so the stored events are
        // uploaded before the test ends.
        GameHost.runFor(30);
    }
}
