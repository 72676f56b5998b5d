/*
 * Keeps one logger shared by the package. It stays null until initLogger runs, and that call also
 * registers the SDK with the log collector, so it must happen before anything logs.
 */
package com.mob.analysdk.network;

import com.mob.analysdk.AnalySDK;
import com.mob.commons.logcollector.DefaultLogsCollector;
import com.mob.tools.log.NLog;

public class LogHolder {

    private static NLog logger;

    public static NLog initLogger() {
        logger = NLog.getInstance(AnalySDK.sdkTag);
        DefaultLogsCollector.get().addSDK(AnalySDK.sdkTag, AnalySDK.SDK_VERSION_CODE);
        return logger;
    }

    public static NLog getLogger() {
        return logger;
    }
}
