/*
 * Adds roleName and roleLevel to BaseEventGame's fields, each only when set.
 */
package com.mob.game;

import java.util.HashMap;

/**
 * A game role, for AnalySDK.roleCreate, roleLogin and roleUpdate.
 */
public class RoleEvent extends BaseEventGame {
    public String roleName;
    /**
     * Boxed, so an unset level is left out instead of sent as 0.
     */
    public Integer roleLevel;

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = super.toHashMap();
        putIfSet(map, "roleName", roleName);
        putIfSet(map, "roleLevel", roleLevel);
        return map;
    }
}
