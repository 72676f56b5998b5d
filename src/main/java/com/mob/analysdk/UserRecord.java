package com.mob.analysdk;

import android.os.SystemClock;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/**
 * A user profile on its way to the server. time is the elapsed realtime when the record is made
 * until EventManager turns it into wall time.
 */
public class UserRecord {
    public String userId;
    public HashMap<String, Object> info;
    public String duid;
    /**
     * Set when the record is built. It is elapsed realtime, not wall time, until it is converted.
     */
    public long time = SystemClock.elapsedRealtime();

    /**
     * The record as JSON, with every field under its own name.
     */
    @Override
    public String toString() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("info", info);
        map.put("duid", duid);
        map.put("time", time);
        return new Hashon().fromHashMap(map);
    }
}
