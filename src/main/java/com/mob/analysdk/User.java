package com.mob.analysdk;

import java.util.HashMap;

/**
 * A user's profile, for AnalySDK.identifyUser.
 */
public class User {
    public String name;
    public String gender;
    public Integer age;

    /** Each field that is set, under its field's name. */
    public HashMap<String, Object> toHashMap() {
        // A null field is left out rather than put as null. A profile with nothing set gives an
        // empty map.
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (name != null) {
            map.put("name", name);
        }
        if (gender != null) {
            map.put("gender", gender);
        }
        if (age != null) {
            map.put("age", age);
        }
        return map;
    }
}
