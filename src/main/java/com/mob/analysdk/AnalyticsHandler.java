/*
 * Runs all storage and upload work on one background thread by turning calls into Messages with
 * fixed what codes: 1 starts the session, 3 saves an event, 4 uploads cached events, 5 saves a
 * user profile, 6 and 7 record behavior start and end, and 2 stops the thread. One instance is
 * kept in a static field and returned by getInstance. Saving an event pushes back a delayed
 * upload, so uploads run one scan interval after the latest event. Location is the one piece of
 * state written from caller threads, and the object's lock guards it.
 */
package com.mob.analysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.mob.analysdk.storage.EventDatabase;
import com.mob.analysdk.storage.LocalStore;
import com.mob.analysdk.network.LogHolder;
import com.mob.tools.MobHandlerThread;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.HashMap;

//用于管理
//执行事件登录和用户资料登录任务
//使得异步调用对API来说是透明的
public class AnalyticsHandler implements Handler.Callback {
    /**
     * Cleared by quit, so the next getInstance builds a new handler.
     */
    private static AnalyticsHandler instance;
    private Handler handler;
    private Context context;
    private EventManager analytics;
    private Hashon jsonParser;
    private File lockFile;
    private LocalStore store;
    private FileLocker fileLocker;
    private double latitude;
    private double longitude;

    /**
     * The empty lock file in the app files dir is handed to FileLocker in start; the session is
     * created and message 1 sent only when that lock succeeds.
     */
    private AnalyticsHandler(Context c) {
        handler = MobHandlerThread.newHandler("AnalySDKImpl", this);
        context = c;
        analytics = new EventManager(c);
        store = LocalStore.getInstance(context);
        jsonParser = new Hashon();
        fileLocker = new FileLocker();
        lockFile = new File(c.getFilesDir(), ".processLock");
        if(!lockFile.exists()){
            try{
                lockFile.createNewFile();
            }catch(Throwable t){
                LogHolder.getLogger().w(t);
            }
        }
    }

    /**
     * After the first call, the Context argument is ignored and the existing handler is returned.
     */
    public static AnalyticsHandler getInstance(Context c) {
        if (instance == null) {
            instance = new AnalyticsHandler(c);
        }

        return instance;
    }

    /**
     * If the lock is not obtained, message 1 is never sent, so no startApp event, device
     * authorization, config fetch or first scan happens in this process.
     */
    public void start() {
        analytics.initAppInfo();
        fileLocker.setLockFile(lockFile.getAbsolutePath());
        if(fileLocker.lock(false)) {
            analytics.createSession();
            handler.sendEmptyMessage(1);
        }
    }

    public void enqueueEvent(EventRecord event) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = event;
        handler.sendMessage(msg);
    }

    public void enqueueUserProfile(UserRecord profile) {
        Message msg = new Message();
        msg.what = 5;
        msg.obj = profile;
        handler.sendMessage(msg);
    }
    /**
     * Paired with the synchronized read in case 3, so latitude and longitude always come from the
     * same call.
     */
    public synchronized void setLocation(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public String getDeviceUid() {
        return analytics.getDeviceUid();
    }

    private void scheduleScan() {
        handler.sendEmptyMessage(4);
    }

    public void enqueueBehaviorStart(HashMap<String, Object> args) {
        Message msg = new Message();
        msg.what = 6;
        msg.obj = args;
        handler.sendMessage(msg);
    }

    public void enqueueBehaviorEnd(HashMap<String, Object> args) {
        Message msg = new Message();
        msg.what = 7;
        msg.obj = args;
        handler.sendMessage(msg);
    }
    /**
     * Returning false lets the Handler run its own handleMessage after this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The startApp event is queued as message 3, so it runs after this case; by then
            // authorizeDevice has set the device uid and fetchConfig has set the base times that
            // saveEvent uses for that event.
            case 1: {
                trackAppStart();
                analytics.authorizeDevice();
                analytics.timeOffset = System.currentTimeMillis();
                analytics.fetchConfig();
                scheduleScan();
                EventDatabase.prepare(context);
            }
            break;
            case 2:
                quit();
                break;
            case 3:
                EventRecord event = (EventRecord)msg.obj;
                double lati, longi;
                synchronized (this) {
                    lati = latitude;
                    longi = longitude;
                }
                analytics.saveEvent(event, lati, longi);
                // Removing pending scans first means a burst of events leads to one upload, one
                // scan interval after the last event; the interval is in seconds, so 30 becomes
                // 30000 ms.
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, store.getScanInterval() * 1000);
                break;
            case 4:
                analytics.uploadCachedEvents();
                break;
            case 5:
                UserRecord user = (UserRecord)msg.obj;
                analytics.saveUserProfile(user);
                break;

            case 6:
                saveBehaviorStart(msg);
                break;
            case 7:
                saveBehaviorEnd(msg);
                break;
        }
        return false;
    }

    /**
     * Clears the singleton and stops the looper; messages still queued are not handled.
     */
    private void quit() {
        instance = null;
        handler.getLooper().quit();
    }

    private void trackAppStart() {
        enqueueEvent(new EventRecord("startApp"));
    }

    /**
     * The reserved keys are taken out before the map is stored as JSON, so only caller args are
     * saved. The start time maps elapsed time onto wall-clock time: with base time 1,000,000 set
     * at elapsed 5,000, a start at elapsed 8,000 gives 1,003,000.
     */
    private void saveBehaviorStart(Message msg) {
        HashMap<String, Object> params = (HashMap<String, Object>)msg.obj;
        String eventName = ResHelper.forceCast(params.get("_eventName"), "");
        String eventTag = ResHelper.forceCast(params.get("_eventTag"), "");
        params.remove("_eventName");
        params.remove("_eventTag");
        long insertTime = (SystemClock.elapsedRealtime() - store.getBaseElapsedRealtime()) + store.getBaseTime();
        String eventData = null;
        if (params != null) {
            eventData = jsonParser.fromHashMap(params);
        }

        EventDatabase.insertBehaviorStart(context, eventName, eventTag, eventData, insertTime);
    }

    private void saveBehaviorEnd(Message msg) {
        HashMap<String, Object> args = (HashMap<String, Object>)msg.obj;
        String eventName = ResHelper.forceCast(args.get("_eventName"), "");
        String eventTag = ResHelper.forceCast(args.get("_eventTag"), "");
        args.remove("_eventName");
        args.remove("_eventTag");

        // Finds the stored start with the same name and tag; without one, the end is only logged.
        HashMap<String, Object> behaviorInfo = EventDatabase.queryBehaviorStart(context, eventName, eventTag);
        if (behaviorInfo != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            EventRecord log = new EventRecord(eventName);
            long startTime = ResHelper.forceCast(behaviorInfo.get("insert_time"), 0L);
            // log.time is mapped with the same base values that the start time used.
            long endTime = (log.time - store.getBaseElapsedRealtime()) + store.getBaseTime();
            params.put("_startTime", startTime);
            params.put("_endTime", endTime);
            // For example, a start at 1,003,000 and an end at 1,010,500 give a duration of 7,500
            // ms.
            params.put("_duration", endTime - startTime);

            String data = ResHelper.forceCast(behaviorInfo.get("event_data"), "");
            HashMap<String, Object> eventData = jsonParser.fromJson(data);
            if (eventData != null) {
                // The s_ and e_ prefixes keep start and end args apart when both use the same key.
                for (HashMap.Entry<String, Object> obj : eventData.entrySet()) {
                    params.put("s_" + obj.getKey(), obj.getValue());
                }
            }

            if (args != null) {
                for (HashMap.Entry<String, Object> obj : args.entrySet()) {
                    params.put("e_" + obj.getKey(), obj.getValue());
                }
            }

            log.args = params;
            // The result goes through message 3 like any other event, so the disabled-event check
            // and upload scheduling apply to it.
            instance.enqueueEvent(log);

            // The matched start row is deleted, so a later end with the same name and tag needs a
            // new start.
            Object id = behaviorInfo.get("_id");
            id = ResHelper.forceCast(id, 0);
            String idStr = id + "";
            EventDatabase.deleteBehaviorStart(context, idStr);
        } else {
            LogHolder.getLogger().d("No " + eventName + " behaviorStart event that matches the same name, check whether behaviorEnd is valid");
        }
    }

}
