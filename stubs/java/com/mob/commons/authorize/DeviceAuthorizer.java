// A small replacement for MobCommons' DeviceAuthorizer, written for this project.
package com.mob.commons.authorize;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.MobProduct;

import java.util.UUID;

public class DeviceAuthorizer {
    private static String duid;

    /** The device id sent with each request: made once, then kept in the app's preferences. */
    public static synchronized String authorize(MobProduct product) {
        if (duid == null) {
            SharedPreferences prefs = MobSDK.getContext().getSharedPreferences("mob_commons", Context.MODE_PRIVATE);
            duid = prefs.getString("duid", null);
            if (duid == null) {
                duid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("duid", duid).apply();
            }
        }
        return duid;
    }
}
