// Stand-in for the outside library's com.mob.tools.log.NLog: writes to android.util.Log under
// its tag.
package com.mob.tools.log;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class NLog {
    private static final ConcurrentHashMap<String, NLog> LOGGERS = new ConcurrentHashMap<String, NLog>();
    private final String tag;

    private NLog(String tag) {
        this.tag = tag;
    }

    public static NLog getInstance(String tag) {
        return LOGGERS.computeIfAbsent(tag, NLog::new);
    }

    public void d(Object msg, Object... parts) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (Object part : parts) {
            text.append(part);
        }
        Log.d(tag, text.toString());
    }

    public void i(Throwable t) {
        Log.i(tag, Log.getStackTraceString(t));
    }

    public void w(Throwable t) {
        Log.w(tag, t);
    }

    public void e(Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }
}
