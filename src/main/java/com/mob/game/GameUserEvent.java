package com.mob.game;

import java.util.HashMap;

/**
 * A game user, for AnalySDK.userRegist, userLogin and userUpdate.
 */
public class GameUserEvent extends BaseEventGame {
    public String nickname;

    @Override
    public HashMap<String, Object> toHashMap() {
        // The base fields come first; nickname is added only when set.
        HashMap<String, Object> map = super.toHashMap();
        putIfSet(map, "nickname", nickname);
        return map;
    }
}
