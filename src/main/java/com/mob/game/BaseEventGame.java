package com.mob.game;

import java.util.HashMap;

/**
 * What every game event carries: the role it is tagged with and the user behind it.
 */
public class BaseEventGame {
    public String roleId;
    /**
     * Unlike roleId, userId is set and read only through the accessors.
     */
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Each field that is set, under its field's name. */
    public HashMap<String, Object> toHashMap() {
        // Subclasses start from this map and add their own fields.
        HashMap<String, Object> map = new HashMap<String, Object>();
        putIfSet(map, "roleId", roleId);
        putIfSet(map, "userId", userId);
        return map;
    }

    /**
     * A null value is left out, never put as null.
     */
    protected static void putIfSet(HashMap<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
