// A small replacement for MobAPI's ApiLogger, written for this project: warnings go to the Android log.
package com.mob.mobapi;

import android.util.Log;

public class ApiLogger {
    private static ApiLogger logger;

    public static synchronized void init() {
        if (logger == null) logger = new ApiLogger();
    }

    public static ApiLogger getLogger() {
        init();
        return logger;
    }

    public void w(Throwable t) {
        Log.w("MOBAPI", t);
    }
}
