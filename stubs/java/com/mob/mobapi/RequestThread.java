// A small replacement for MobAPI's RequestThread, written for this project.
package com.mob.mobapi;

/** Runs one API action off the calling thread; an action the API does not know is reported as an error. */
class RequestThread extends Thread {
    private final API api;
    private final int action;
    private final APICallback callback;
    private final Object[] params;

    RequestThread(API api, String name, int action, APICallback callback, Object[] params) {
        super(name);
        this.api = api;
        this.action = action;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            if (!api.invoke(action, callback, params)) {
                api.callbackError(action, new Throwable(api.getName() + " has no action " + action), callback);
            }
        } catch (Throwable t) {
            api.callbackError(action, t, callback);
        }
    }
}
