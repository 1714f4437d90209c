// A small replacement for MobAPI's APICallback, written for this project.
package com.mob.mobapi;

import java.util.Map;

public interface APICallback {
    void onSuccess(API api, int action, Map<String, Object> result);

    void onError(API api, int action, Throwable details);
}
