// Stand-in for the outside library com.mob.MobSDK: reads the app key and secret from the host
// app's manifest meta-data.
package com.mob;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MobSDK {

    public static String getAppkey() {
        return readMetaData("MobSDK-AppKey");
    }

    public static String getAppSecret() {
        return readMetaData("MobSDK-AppSecret");
    }

    private static String readMetaData(String name) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (Throwable t) {
            return null;
        }
    }
}
