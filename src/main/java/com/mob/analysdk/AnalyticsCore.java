/*
 * Turns each public tracking call into a record and hands it to AnalyticsHandler, which stores and
 * uploads it on its own thread. The constructor finds the Application by reflection, and only when
 * one exists does it set up the store and the handler and start the handler; every other method
 * then relies on handler being set. Null or empty inputs are only logged, so a bad call is dropped
 * rather than thrown. Game events first get a user id through fillUserId, then are queued under a
 * fixed reserved event name with the role id as tag.
 */
package com.mob.analysdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.mob.analysdk.storage.LocalStore;
import com.mob.analysdk.network.LogHolder;
import com.mob.game.BaseEventGame;
import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;
import com.mob.tools.utils.Hashon;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsCore
{
    /**
     * Package-visible so that AnalySDK can check it; it stays null when no Application existed
     * while this core was built.
     */
    AnalyticsHandler handler;
    private LocalStore eventStore;
    private Hashon jsonParser;
    private Context context;

    public AnalyticsCore() {
        try {
            // The logger is set up first so that the catch block below can log any failure,
            // including one from the reflective lookup.
            LogHolder.initLogger();
            jsonParser = new Hashon();
            // Reflection fetches the Application without a caller-supplied Context. If it is null,
            // handler stays unset, and AnalySDK makes a new core on its next call.
            Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            Application app =(Application) method.invoke(null);
            if(app!=null) {
                context = app.getApplicationContext();
                eventStore = LocalStore.getInstance(context);
                handler = AnalyticsHandler.getInstance(context);
                // getInstance keeps one handler per process, so a core made later gets the handler
                // that already exists, and start runs again on it.
                handler.start();
            }
        } catch(Throwable t){
            LogHolder.getLogger().w(t);
        }
    }

    /**
     * The position is only stored here; it is attached to each event when the handler thread saves
     * it, so it applies to events saved after this call.
     */
    public void setLocation(double latitude, double longitude) {
        handler.setLocation(latitude, longitude);
    }

    /**
     * Returns true for a null or empty name and logs it, so callers skip the event without
     * throwing.
     */
    private boolean isNameInvalid(String name) {
        if (TextUtils.isEmpty(name)) {
            LogHolder.getLogger().d("The eventName is null!");
            return true;
        }
        return false;
    }
    public void trackEvent(String eventName,  HashMap<String, Object> args) {
        if (!isNameInvalid(eventName)) {
            EventRecord event = new EventRecord(eventName);
            // A copy, as the handler thread reads it later and the caller may reuse its map.
            event.args = args == null ? null : new HashMap<String, Object>(args);
            handler.enqueueEvent(event);
        }
    }

    /**
     * Unlike trackEvent, args is stored as given, without a copy.
     */
    public void trackTaggedEvent(String eventName, String eventTag, HashMap<String, Object> args) {
        if (!isNameInvalid(eventName)) {
            EventRecord event = new EventRecord(eventName, eventTag);
            event.args = args;
            handler.enqueueEvent(event);
        }
    }

    /**
     * A null JSON object gives a null args map; otherwise the object goes through its string form
     * and is parsed into a map by Hashon.
     */
    public void trackJsonEvent(String eventName, JSONObject eventArgs) {
        if (!isNameInvalid(eventName)) {
            HashMap<String, Object> params = null;
            if (eventArgs != null) {
                params = jsonParser.fromJson(eventArgs.toString());
            }
            trackEvent(eventName, params);
        }
    }
    /**
     * Both the id and the info are required, otherwise the call is only logged; the info is turned
     * into a map before it is queued.
     */
    public void identifyUser(String uid, User userInfo) {
        if (TextUtils.isEmpty(uid) ||  userInfo == null) {
            LogHolder.getLogger().d("AnalySDK identifyUser ", "The useId of user is null!");
        } else {
            UserRecord user = new UserRecord();
            user.userId = uid;
            user.info = userInfo.toHashMap();
            handler.enqueueUserProfile(user);
        }
    }

    /**
     * Recorded as "_pay" with the role id as tag; fillUserId runs before toHashMap so any user id
     * it sets is there when the map is built.
     */
    public void trackPay(PayEvent payEvent) {
        if (payEvent == null) {
            LogHolder.getLogger().d("AnalySDK trackPayEvent ", "The payEvent of user is null!");
        } else {
            fillUserId(payEvent);
            trackTaggedEvent("_pay", payEvent.roleId, payEvent.toHashMap());
        }
    }

    /**
     * With no user id on the event, the device uid is used; this uid is only set after the handler
     * thread has handled its start message, so an earlier call gets null. With an id, it is
     * written to the local store, where EventManager.saveEvent reads it back as the user of later
     * events.
     */
    private void fillUserId(BaseEventGame event) {
        if (event != null) {
            if (TextUtils.isEmpty(event.getUserId())) {
                event.setUserId(handler.getDeviceUid());
            } else {
                if (eventStore != null) {
                    eventStore.setUserId(event.getUserId());
                }
            }
        }
    }

    /**
     * This method and the user and role methods below differ only in their reserved event name:
     * _register, _login, _updateCustomer, _newRole, _loginRole and _updateRole.
     */
    public void userRegist(GameUserEvent userEvent) {
        if (userEvent == null) {
            LogHolder.getLogger().d("AnalySDK userRegist ", "The GameUserEvent of user is null!");
        } else {
            fillUserId(userEvent);
            trackTaggedEvent("_register", userEvent.roleId, userEvent.toHashMap());
        }
    }
    public void userLogin(GameUserEvent userEvent) {
        if (userEvent == null) {
            LogHolder.getLogger().d("AnalySDK userLogin ", "The GameUserEvent of user is null!");
        } else {
            fillUserId(userEvent);
            trackTaggedEvent("_login", userEvent.roleId, userEvent.toHashMap());
        }
    }
    public void userUpdate(GameUserEvent userEvent) {
        if (userEvent == null) {
            LogHolder.getLogger().d("AnalySDK userUpdate ", "The GameUserEvent of user is null!");
        } else {
            fillUserId(userEvent);
            trackTaggedEvent("_updateCustomer", userEvent.roleId, userEvent.toHashMap());
        }
    }

    public void roleCreate(RoleEvent roleEvent) {
        if (roleEvent == null) {
            LogHolder.getLogger().d("AnalySDK roleCreate ", "The RoleEvent of user is null!");
        } else {
            fillUserId(roleEvent);
            trackTaggedEvent("_newRole", roleEvent.roleId, roleEvent.toHashMap());
        }
    }
    public void roleLogin(RoleEvent roleEvent) {
        if (roleEvent == null) {
            LogHolder.getLogger().d("AnalySDK roleLogin ", "The RoleEvent of user is null!");
        } else {
            fillUserId(roleEvent);
            trackTaggedEvent("_loginRole", roleEvent.roleId, roleEvent.toHashMap());
        }
    }
    public void roleUpdate(RoleEvent roleEvent) {
        if (roleEvent == null) {
            LogHolder.getLogger().d("AnalySDK roleUpdate ", "The RoleEvent of user is null!");
        } else {
            fillUserId(roleEvent);
            trackTaggedEvent("_updateRole", roleEvent.roleId, roleEvent.toHashMap());
        }
    }

    /**
     * The handler later pairs a start with an end by name and tag, so an untagged start pairs with
     * an untagged end of the same name.
     */
    public void behaviorStart(String eventName, String eventTag, HashMap<String, Object> args) {
        if (!isNameInvalid(eventName)) {
            if (args == null) {
                args = new HashMap<String, Object>();
            } else {
                args = new HashMap<String, Object>(args);
            }
            // Reserved keys read back by the handler, put in a copy so that the caller's map stays
            // as it was and can be reused.
            args.put("_eventName", eventName);
            args.put("_eventTag", eventTag);
            handler.enqueueBehaviorStart(args);
        }
    }

    /**
     * Copies the args as behaviorStart does; the handler uses the two reserved keys to find the
     * saved start and removes them before it builds the result event.
     */
    public void behaviorEnd(String eventName,  String eventTag,  HashMap<String, Object> args) {
        if (!isNameInvalid(eventName)) {
            if (args == null) {
                args = new HashMap<String, Object>();
            } else {
                args = new HashMap<String, Object>(args);
            }
            args.put("_eventName", eventName);
            args.put("_eventTag", eventTag);
            handler.enqueueBehaviorEnd(args);
        }
    }
}
