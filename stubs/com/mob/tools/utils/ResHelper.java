// Stand-in for the outside library's com.mob.tools.utils.ResHelper.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    /** The value as the default's type, or the default when the value is null. */
    @SuppressWarnings("unchecked")
    public static <T> T forceCast(Object value, T defaultValue) {
        return value == null ? defaultValue : (T) value;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
