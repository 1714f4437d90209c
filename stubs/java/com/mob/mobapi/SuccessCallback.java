// A small replacement for MobAPI's SuccessCallback, written for this project.
package com.mob.mobapi;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

/** Hands a request's result to its APICallback (if any) when the UI handler runs it. */
class SuccessCallback implements Handler.Callback {
    private final API api;
    private final APICallback callback;
    private final int action;
    private final Map<String, Object> result;

    SuccessCallback(API api, APICallback callback, int action, Map<String, Object> result) {
        this.api = api;
        this.callback = callback;
        this.action = action;
        this.result = result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (callback != null) callback.onSuccess(api, action, result);
        return true;
    }
}
