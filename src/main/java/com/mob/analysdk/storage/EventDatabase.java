/*
 * Keeps two SQLite tables behind one lazily built shared helper. The events table holds each
 * stored event's JSON until deleteEvents removes its rows, and behavior_start holds each behavior
 * start until it is deleted. Every public method goes through open, so whichever call comes first
 * creates the database. queryEvents returns groups that toBatch turns into one body, and each
 * group carries its row ids for deleteEvents.
 */
package com.mob.analysdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * The stored events waiting for upload, and the behavior starts waiting for their end, in SQLite.
 */
public class EventDatabase {
    private static SQLiteOpenHelper helper;

    /**
     * Synchronized so that threads racing on the first call build a single helper.
     * getWritableDatabase runs onCreate when the file has no tables yet.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "analysdk.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "event_data TEXT, insert_time INTEGER)");
                    db.execSQL("CREATE TABLE behavior_start (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "event_name TEXT, event_tag TEXT, event_data TEXT, insert_time INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /**
     * Creates the database file and both tables ahead of the first insert or query.
     */
    public static void prepare(Context context) {
        open(context);
    }

    public static void insertEvent(Context context, String json, long time) {
        ContentValues values = new ContentValues();
        values.put("event_data", json);
        // insert_time is the first sort key in queryEvents, so it sets the order in which events
        // are grouped.
        values.put("insert_time", time);
        open(context).insert("events", null, values);
    }

    /** The stored events, oldest first, in groups of at most count. */
    public static ArrayList<CachedEvent> queryEvents(Context context, int count) {
        ArrayList<CachedEvent> caches = new ArrayList<CachedEvent>();
        Cursor cursor = open(context).query("events", new String[] {"_id", "event_data"},
                null, null, null, null, "insert_time, _id");
        try {
            CachedEvent cache = null;
            while (cursor.moveToNext()) {
                // A new group starts on the first row and whenever the current group already holds
                // count ids. With count 2 and rows a, b, c the result is "a,b" with ids [1, 2],
                // then "c" with ids [3]. A count of 0 or less puts each row in its own group.
                if (cache == null || cache.ids.size() >= count) {
                    cache = new CachedEvent();
                    cache.content = cursor.getString(1);
                    caches.add(cache);
                } else {
                    cache.content += "," + cursor.getString(1);
                }
                // The id is read as text so that the list can go straight to deleteEvents as
                // selection arguments.
                cache.ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return caches;
    }

    /** The group as a JSON array, gzipped and Base64-encoded. */
    public static String toBatch(String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        // The brackets turn the comma-joined content into a JSON array.
        gzip.write(("[" + content + "]").getBytes("utf-8"));
        // Closing the stream before toByteArray writes the gzip trailer, and without it the bytes
        // would not unzip.
        gzip.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static void deleteEvents(Context context, ArrayList<String> ids) {
        // One ? per id, so three ids give "_id IN (?,?,?)", with the ids bound as arguments.
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        open(context).delete("events", "_id IN (" + marks + ")", ids.toArray(new String[0]));
    }

    public static void insertBehaviorStart(Context context, String name, String tag, String data, long time) {
        ContentValues values = new ContentValues();
        values.put("event_name", name);
        values.put("event_tag", tag);
        values.put("event_data", data);
        values.put("insert_time", time);
        open(context).insert("behavior_start", null, values);
    }

    /** The oldest start with that name and tag, or null when there is none. */
    public static HashMap<String, Object> queryBehaviorStart(Context context, String name, String tag) {
        // Ordered by _id and limited to 1, so among several starts with the same name and tag the
        // earliest inserted one is returned.
        Cursor cursor = open(context).query("behavior_start", new String[] {"_id", "event_data", "insert_time"},
                "event_name = ? AND event_tag = ?", new String[] {name, tag}, null, null, "_id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            HashMap<String, Object> start = new HashMap<String, Object>();
            // _id comes back as an Integer, while deleteBehaviorStart takes it as a String.
            start.put("_id", cursor.getInt(0));
            start.put("event_data", cursor.getString(1));
            start.put("insert_time", cursor.getLong(2));
            return start;
        } finally {
            cursor.close();
        }
    }

    public static void deleteBehaviorStart(Context context, String id) {
        open(context).delete("behavior_start", "_id = ?", new String[] {id});
    }
}
