/*
 * Checks the event each game call produces: userRegist gives _register, userLogin gives _login,
 * userUpdate gives _updateCustomer and trackPayEvent gives _pay. The three role calls give
 * _newRole, _loginRole and _updateRole. The device id, read from startApp's common params, fills a
 * user id missing from an event's args.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class GameEventsTest {
    private final AnalyticsServer server = new AnalyticsServer(GameHost.APP_KEY, GameHost.APP_SECRET);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paymentsUsersAndRolesBecomeTheirEvents() throws Exception {
        server.start(0);
        GameHost.start(server.port());
        // No user id is set here, so the _register args carry the device id instead.
        GameUserEvent anonymous = new GameUserEvent();
        anonymous.nickname = "guest";
        AnalySDK.userRegist(anonymous);
        GameUserEvent player = new GameUserEvent();
        player.setUserId("p-7");
        // Logging in with p-7 makes it the SDK's user, so later events carry it as _userId in
        // their common params.
        AnalySDK.userLogin(player);
        AnalySDK.userUpdate(player);
        // The payment has a role but no user id. Its args get the device id, its common params get
        // the logged-in p-7, and its tag is the role id.
        PayEvent pay = new PayEvent();
        pay.roleId = "r-1";
        pay.amount = 6.0;
        pay.currency = "CNY";
        pay.item = "gems";
        AnalySDK.trackPayEvent(pay);
        RoleEvent role = new RoleEvent();
        role.setUserId("p-7");
        role.roleId = "r-1";
        role.roleName = "Knight";
        role.roleLevel = 5;
        AnalySDK.roleCreate(role);
        AnalySDK.roleLogin(role);
        AnalySDK.roleUpdate(role);
        GameHost.runFor(30);

        HashMap<String, JSONObject> byName = GameHost.eventsByName(server);
        // startApp's common params give the device id that the SDK fills in for a missing user id.
        String deviceId = byName.get("startApp").getJSONObject("commonParams").getString("_duid");
        // An empty user id is filled with the device id; a given one becomes the user.
        assertEquals(deviceId, byName.get("_register").getJSONObject("args").getString("userId"));
        assertEquals("guest", byName.get("_register").getJSONObject("args").getString("nickname"));
        assertEquals("p-7", byName.get("_login").getJSONObject("args").getString("userId"));
        assertEquals("p-7", byName.get("_updateCustomer").getString("userId"));
        JSONObject paid = byName.get("_pay");
        assertEquals("r-1", paid.getString("eventTag"));
        assertEquals(6.0, paid.getJSONObject("args").getDouble("amount"), 0);
        assertEquals("CNY", paid.getJSONObject("args").getString("currency"));
        assertEquals("gems", paid.getJSONObject("args").getString("item"));
        assertEquals(deviceId, paid.getJSONObject("args").getString("userId"));
        assertEquals("p-7", paid.getJSONObject("commonParams").getString("_userId"));
        // Each role event is tagged with the role id and carries the role's name and level in its
        // args.
        for (String name : new String[] {"_newRole", "_loginRole", "_updateRole"}) {
            assertEquals("r-1", byName.get(name).getString("eventTag"));
            assertEquals("Knight", byName.get(name).getJSONObject("args").getString("roleName"));
            assertEquals(5, byName.get(name).getJSONObject("args").getInt("roleLevel"));
        }
    }
}
