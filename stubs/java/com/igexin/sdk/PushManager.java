// A stand-in for the Getui push service, written for this project: no push server; a host (a test) delivers payloads.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    static final String ACTION_TRANSMIT = "com.igexin.sdk.action.TRANSMIT";
    static final String EXTRA_CLIENT_ID = "clientid";
    static final String EXTRA_PAYLOAD = "payload";

    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the push service; the connection to the push server is what it would hold. */
    public void initialize(Context context, Class<?> pushService) {
        context.startService(new Intent(context, pushService));
    }

    /** Remembers the service that receives the messages and hands it this device's client id. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
        context.startService(new Intent(context, service).setAction(ACTION_CLIENT_ID)
                .putExtra(EXTRA_CLIENT_ID, clientId(context)));
    }

    /**
     * For the host, in place of the push server: starts the registered service with a transmit
     * message carrying payload and returns the intent it was started with (a test may run it with
     * GTIntentService.onHandleIntent). Throws if no service is registered yet.
     */
    public static Intent sendTransmitMessage(Context context, byte[] payload) {
        if (INSTANCE.intentService == null) throw new IllegalStateException("no push intent service registered");
        Intent intent = new Intent(context, INSTANCE.intentService).setAction(ACTION_TRANSMIT)
                .putExtra(EXTRA_PAYLOAD, payload);
        context.startService(intent);
        return intent;
    }

    /** A client id that stays the same for this app on this device: 32 hex digits. */
    static String clientId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + ":" + androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
