package com.mob.analysdk;

import android.os.SystemClock;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/**
 * One event on its way to the database. time is the elapsed realtime when the record is made
 * until EventManager turns it into wall time.
 */
public class EventRecord {
    public String eventName;
    public String eventTag;
    public HashMap<String, Object> args;
    public HashMap<String, Object> commonParams;
    public String userId;
    /**
     * Set when the record is built, so it marks the call itself and not the later write. Elapsed
     * realtime keeps counting when the wall clock is changed.
     */
    public long time = SystemClock.elapsedRealtime();

    public EventRecord(String eventName) {
        this.eventName = eventName;
    }

    public EventRecord(String eventName, String eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
    }

    /**
     * The record as JSON, with every field under its own name, nulls included.
     */
    @Override
    public String toString() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("eventName", eventName);
        map.put("eventTag", eventTag);
        map.put("args", args);
        map.put("commonParams", commonParams);
        map.put("userId", userId);
        map.put("time", time);
        return new Hashon().fromHashMap(map);
    }
}
