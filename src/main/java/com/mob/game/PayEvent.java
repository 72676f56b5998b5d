/*
 * Adds amount, currency and item to BaseEventGame's fields, each only when set.
 */
package com.mob.game;

import java.util.HashMap;

/**
 * A payment, for AnalySDK.trackPayEvent.
 */
public class PayEvent extends BaseEventGame {
    /**
     * Boxed, so an unset amount is null and left out rather than sent as 0.
     */
    public Double amount;
    public String currency;
    public String item;

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = super.toHashMap();
        putIfSet(map, "amount", amount);
        putIfSet(map, "currency", currency);
        putIfSet(map, "item", item);
        return map;
    }
}
