// A small replacement for MobAPI's ErrorCallback, written for this project.
package com.mob.mobapi;

import android.os.Handler;
import android.os.Message;

/** Hands a failed request to its APICallback when the UI handler runs it. */
class ErrorCallback implements Handler.Callback {
    private final API api;
    private final APICallback callback;
    private final int action;
    private final Throwable error;

    ErrorCallback(API api, APICallback callback, int action, Throwable error) {
        this.api = api;
        this.callback = callback;
        this.action = action;
        this.error = error;
    }

    @Override
    public boolean handleMessage(Message msg) {
        callback.onError(api, action, error);
        return true;
    }
}
