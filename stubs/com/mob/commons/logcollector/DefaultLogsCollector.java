// Stand-in for the outside library's com.mob.commons.logcollector.DefaultLogsCollector: keeps the
// SDKs registered with it.
package com.mob.commons.logcollector;

import java.util.concurrent.ConcurrentHashMap;

public class DefaultLogsCollector {
    private static final DefaultLogsCollector INSTANCE = new DefaultLogsCollector();
    private final ConcurrentHashMap<String, Integer> sdks = new ConcurrentHashMap<String, Integer>();

    public static DefaultLogsCollector get() {
        return INSTANCE;
    }

    public void addSDK(String name, int version) {
        sdks.put(name, version);
    }
}
