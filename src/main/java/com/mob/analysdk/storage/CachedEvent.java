package com.mob.analysdk.storage;

import java.util.ArrayList;

/**
 * A group of stored events: their JSON joined with "," and their rows' ids.
 */
public class CachedEvent {
    public String content;
    /**
     * Holds the _id of each row joined into content, in the same order. deleteEvents takes this
     * list.
     */
    public ArrayList<String> ids = new ArrayList<String>();
}
