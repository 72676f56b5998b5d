/*
 * Does the handler thread's work: reads app metadata, authorizes the device, fetches server config
 * into LocalStore, saves events to EventDatabase, uploads cached ones and sends user profiles.
 * Records hold elapsed realtime and are mapped to wall-clock time with a base time and base
 * elapsed time that fetchConfig and applyConfig set, the server timestamp taking over when the
 * config has one. A session id is shared across processes through SharedPreferences, guarded by a
 * second lock file. Upload results come back through small ResultHandler subclasses that delete
 * sent rows or clear the pending user.
 */
package com.mob.analysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.analysdk.storage.CachedEvent;
import com.mob.analysdk.storage.EventDatabase;
import com.mob.analysdk.storage.LocalStore;
import com.mob.analysdk.network.ApiClient;
import com.mob.analysdk.network.LogHolder;
import com.mob.analysdk.network.ResultHandler;
import com.mob.commons.ANALYSDK;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.analysdk.webs.UploadTask;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class EventManager {
    Context context;
    LocalStore configStore;
    private String deviceUid;
    ApiClient httpClient;
    private Hashon jsonParser;
    private FileLocker fileLocker;
    private File lockFile;
    private DeviceHelper deviceHelper;
    private String channel;
    private String sessionId;
    public long timeOffset = 0;
    /**
     * Private and static and never reset, so across the whole process at most three config retries
     * follow a status containing "500".
     */
    private static int retryCount = 1;
    /**
     * Wait in milliseconds before a profile retry; UserProfileRetryCallback reads it too.
     */
    static int retryDelayMs = 10000;
    public EventManager(Context context) {
        this.context = context;
        this.jsonParser = new Hashon();
        this.httpClient = new ApiClient(context);
        this.deviceHelper = DeviceHelper.getInstance(context);
        this.fileLocker = new FileLocker();
        configStore = LocalStore.getInstance(context);
        // A lock file apart from the handler's, used only to guard the shared session id.
        lockFile = new File(context.getFilesDir(), ".processLock2");
        if(!lockFile.exists()){
            try{
                lockFile.createNewFile();
            }catch(Throwable t){
                LogHolder.getLogger().w(t);
            }
        }
        fileLocker.setLockFile(lockFile.getAbsolutePath());
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    /**
     * The channel comes from the manifest meta-data key "AnalySDK-Channel" and is only read while
     * unset; if the package info can't be read, it stays null and events carry no "_channel".
     */
    public void initAppInfo() {
        Bundle bundle = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            bundle = appInfo.metaData;
        } catch(Throwable ignore) {
        }
        if (TextUtils.isEmpty(channel) && bundle != null) {
            channel = bundle.getString("AnalySDK-Channel");
        }
        httpClient.setCredentials(MobSDK.getAppkey(), MobSDK.getAppSecret());
    }

    public void authorizeDevice() {
        deviceUid = DeviceAuthorizer.authorize(new ANALYSDK());
    }

    /**
     * Base times are set before the request, so event times can still be mapped when it fails or
     * returns no config.
     */
    public void fetchConfig() {
        configStore.setBaseTime(System.currentTimeMillis());
        configStore.setBaseElapsedRealtime(SystemClock.elapsedRealtime());
        try {
            HashMap<String, Object> res = httpClient.requestConfig();
            // A missing code gives the string "null", which matches no branch, so nothing is
            // applied.
            String status = String.valueOf(res.get("code"));
            if (status.equals("200")) {
                applyConfig(res);
            } else {
                // These two codes still get their config applied, the same as 200.
                if(status.equals("4109001") || status.equals("4109004")){
                    applyConfig(res);
                }else{
                    if(status.contains("500")){
                        // The retry's response goes through these same checks, so its config is applied.
                        if(retryCount <= 3) {
                            retryCount++;
                            fetchConfig();
                        }
                    }
                }
            }

        } catch (Throwable t) {
            LogHolder.getLogger().e(t);
        }
    }

    private void applyConfig(HashMap<String, Object> res) {
        // Resets the base times to now; a server timestamp then replaces the base time. With
        // timestamp T, an event 2,000 ms of elapsed time later gets T + 2000.
        configStore.setBaseTime(System.currentTimeMillis());
        configStore.setBaseElapsedRealtime(SystemClock.elapsedRealtime());
        if (res == null || !res.containsKey("config")) {
            return;
        }
        HashMap<String, Object> config = (HashMap<String, Object>) res.get("config");
        if (config == null || config.size() <= 0) {
            return;
        }

        if (config.containsKey("timestamp")) {
            long timestamp = Long.parseLong(String.valueOf(config.get("timestamp")));
            configStore.setBaseTime(timestamp);
        }

        if (config.containsKey("maxBatchEvent")) {
            int maxCount = Integer.parseInt(String.valueOf(config.get("maxBatchEvent")));
            configStore.setMaxBatchEvent(maxCount);
        }

        // Stored as Arrays.toString text, for example "[wifi, 4g]"; uploadCachedEvents matches the
        // current network against this text.
        if (config.containsKey("uploadNetwork")) {
            ArrayList<String> nets = (ArrayList<String>) config.get("uploadNetwork");
            String[] netArr = new String[nets.size()];
            netArr = nets.toArray(netArr);
            String net = Arrays.toString(netArr);
            configStore.setUploadNetwork(net);
        }

        // In seconds; the handler multiplies it by 1000 when it schedules an upload.
        if (config.containsKey("scanInterval")) {
            int interval = Integer.parseInt(String.valueOf(config.get("scanInterval")));
            configStore.setScanInterval(interval);
        }

        if (config.containsKey("disableEvent")) {
            ArrayList<String> disables = (ArrayList<String>) config.get("disableEvent");
            String[] disableArr = new String[disables.size()];
            disableArr = disables.toArray(disableArr);
            String disable = Arrays.toString(disableArr);
            configStore.setDisableEvent(disable);
        }
    }

    public void saveEvent(EventRecord event, double latitude, double longitude) {
        // The disabled check matches whole names in the stored list string, for example "[a, b]".
        if (event == null || Arrays.asList(configStore.getDisableEvent().replaceAll("^\\[|\\]$", "").split(", ")).contains(event.eventName)) {
            return;
        }
        // A stored user id, set by identifyUser or a game event, wins over the device uid.
        String uid = configStore.getUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = deviceUid;
        }
        event.userId = uid;
        // Converts the record's elapsed time to wall-clock time in place before it is stored.
        event.time = (event.time - configStore.getBaseElapsedRealtime()) + configStore.getBaseTime();
        event.commonParams = buildParams(latitude, longitude);
        EventDatabase.insertEvent(context, event.toString(), event.time);
    }

    /**
     * Returns without uploading when there is no network or its type is not in the stored list;
     * the check is a substring match, so "wifi" passes against "[wifi, 4g]".
     */
    public void uploadCachedEvents() {
        try {
            String network = deviceHelper.getNetworkType().toLowerCase();
            if ("none".equals(network) || TextUtils.isEmpty(network)) {
                return;
            }
            String uploadNetworks = configStore.getUploadNetwork();
            if (!uploadNetworks.contains(network)) {
                return;
            }

            int count = configStore.getMaxBatchEvent();
            // Reads up to maxBatchEvent events as groups; a group with more than one id is turned
            // into a batch request by toBatch.
            ArrayList<CachedEvent> caches = EventDatabase.queryEvents(context, count);
            if (caches != null && caches.size() > 0) {
                for (int i = 0; i < caches.size(); i++) {
                    CachedEvent cache = caches.get(i);
                    String req = cache.content;
                    boolean isBatch = false;
                    if (cache.ids.size() > 1) {
                        req = EventDatabase.toBatch(cache.content);
                        isBatch = true;
                    }
                    long start = System.currentTimeMillis();
                    // Both callbacks delete this group's ids; one goes into the UploadTask and the
                    // other to uploadLog.
                    ResultHandler callback = createCallback(context, cache);
                    UploadTask task = new UploadTask(start, req, isBatch, context, cache, httpClient, callback);
                    CachedEventDeleteCallback deleteCallback =
                            new CachedEventDeleteCallback(this,
                                    cache);
                    httpClient.uploadLog(req, isBatch, deleteCallback, task);
                }
            }
        } catch (Throwable t) {
            LogHolder.getLogger().w(t);
        }
    }

    private ResultHandler createCallback(final Context context, final CachedEvent cache) {
        return new ContextEventDeleteCallback(this,
                context, cache);
    }

    /**
     * A record without a user id is dropped; otherwise it is saved as pending and its id stored
     * before upload, and callbacks clear the pending copy on success.
     */
    public void saveUserProfile(UserRecord user) {
        if (user == null || TextUtils.isEmpty(user.userId))
            return;

        configStore.setPendingUser(user.toString());
        configStore.setUserId(user.userId);
        user.duid = deviceUid;
        user.time = (user.time - configStore.getBaseElapsedRealtime()) + configStore.getBaseTime();

        // Without a device uid the profile is only stored and not sent.
        if (!TextUtils.isEmpty(user.duid)) {
            String req = user.toString();
            UserProfileRetryCallback retryCallback = new UserProfileRetryCallback(this,
                    user);
            httpClient.uploadUserProfile(req, retryCallback);
        }
    }
    /**
     * Waits retryDelayMs on the calling thread by polling the clock, then sends once more with a
     * callback that only clears the pending user, so this path adds no further retry.
     */
    final void retryUserProfile(UserRecord user){
        long lastTime = System.currentTimeMillis();
        while (true) {
            if ((System.currentTimeMillis() - lastTime) >= retryDelayMs) {
                break;
            }
        }
        httpClient.uploadUserProfile(user.toString(), new UploadCompleteCallback(this));
    }

    /**
     * Loads the session lazily on the first event. A carrier that does not parse as an integer
     * leaves "_carrier" out and is logged. Latitude and longitude are 0.0 until setLocation is
     * called.
     */
    private HashMap<String, Object> buildParams(double latitude, double longitude) {
        if(TextUtils.isEmpty(sessionId)) {
            loadSession();
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("_version", deviceHelper.getAppVersionName());
        if (!TextUtils.isEmpty(channel)) {
            params.put("_channel", channel);
        }
        params.put("_networkType", deviceHelper.getNetworkType().toLowerCase());

        try {
            params.put("_carrier", Integer.parseInt(deviceHelper.getCarrier()));
        } catch (Exception e) {
            LogHolder.getLogger().w(e);
        }

        params.put("_factory", deviceHelper.getManufacturer());
        params.put("_model", deviceHelper.getModel());
        params.put("_plat", 1);
        params.put("_sysver", deviceHelper.getOSVersionName());
        params.put("_screenHeight", ResHelper.getScreenHeight(context));
        params.put("_screenWidth", ResHelper.getScreenWidth(context));
        params.put("_userId", configStore.getUserId());
        params.put("_mobId", null);
        params.put("_duid", deviceUid);
        params.put("_country", deviceHelper.getOSCountry());
        params.put("_ip", deviceHelper.getIPAddress());
        // 经纬度
        params.put("_lati", String.valueOf(latitude));
        params.put("_longi", String.valueOf(longitude));
        params.put("_province", null);
        params.put("_city", null);
        // 会话标记
        params.put("_sessionId", sessionId);
        return params;
    }

    /**
     * A new id is made from the app key, the current second and the device id, and written with
     * commit so that other processes reading through loadSession see it; unlock runs whether or
     * not the lock was taken.
     */
    public void createSession() {
        if (fileLocker.lock(true)) {
            SharedPreferences pref = context.getSharedPreferences("AnalySDK_Session", Context.MODE_MULTI_PROCESS);
            sessionId =  Data.MD5(MobSDK.getAppkey() + formatNow() + deviceHelper.getDeviceId());
            pref.edit().putString("sessionId", sessionId).commit();
        }
        fileLocker.unlock();
    }

    /**
     * Reuses the stored id and makes one only if none exists; if the lock fails, sessionId stays
     * empty and the next event tries again.
     */
    private void loadSession() {
        if (fileLocker.lock(true)) {
            SharedPreferences pref = context.getSharedPreferences("AnalySDK_Session", Context.MODE_MULTI_PROCESS);
            sessionId = pref.getString("sessionId", null);
            if(TextUtils.isEmpty(sessionId)){
                sessionId =  Data.MD5(MobSDK.getAppkey() + formatNow() + deviceHelper.getDeviceId());
                pref.edit().putString("sessionId", sessionId).commit();
            }
        }
        fileLocker.unlock();
    }
    public String formatNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }
}
