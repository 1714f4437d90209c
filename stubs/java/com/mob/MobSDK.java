// A small replacement for MobSDK (MobCommons), written for this project.
package com.mob;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Keeps only a context and manifest key; MobSDK itself also has init taking key and secret.
 */
public class MobSDK {
    /** Used when the manifest has no "Mob-AppKey" meta-data. */
    private static final String PLACEHOLDER_APP_KEY = "mob-app-key";

    private static Context context;
    private static String appKey = PLACEHOLDER_APP_KEY;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object key = metaData == null ? null : metaData.get("Mob-AppKey");
            if (key != null) appKey = String.valueOf(key);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public static String getAppkey() {
        return appKey;
    }

    public static Context getContext() {
        return context;
    }
}
