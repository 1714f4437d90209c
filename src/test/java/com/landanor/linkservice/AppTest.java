package com.landanor.linkservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.landanor.linkservice.app.AuthManager;
import com.landanor.linkservice.pojo.User;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.rxbus.MainRxBus;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Runs the app under Robolectric against the replacement server, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = StubServer.start(0);
        System.setProperty("linkservice.server", server.url());
        server.reset();
        // A seeded birthday that falls on the day of the run would greet in every test.
        for (stubserver.Store.User u : server.store().users)
            if (u.birth.endsWith(java.time.LocalDate.now().toString().substring(4))) u.birth = "1992-02-29";
        app = RuntimeEnvironment.getApplication();
        // The device's key store, which keeps the remembered password's key; registered afresh so
        // that its classes are this sandbox's.
        java.security.Security.removeProvider("AndroidKeyStore");
        java.security.Security.addProvider(new KeyStoreStandIn());
    }

    /**
     * Forgets what the app and its libraries keep in statics, which outlive a test's application: the
     * leak watcher, the file provider's folders and the bus's subscribers (screens that no test destroys).
     */
    @After
    public void forgetStatics() throws Exception {
        com.squareup.leakcanary.internal.LeakCanaryInternals.installedRefWatcher = null;
        clear(android.support.v4.content.FileProvider.class, null, "sCache");
        clear(com.hwangjr.rxbus.Bus.class, MainRxBus.Companion.get(), "subscribersByType");
        clear(com.hwangjr.rxbus.Bus.class, MainRxBus.Companion.get(), "producersByType");
    }

    private static void clear(Class<?> type, Object owner, String field) throws Exception {
        Field map = type.getDeclaredField(field);
        map.setAccessible(true);
        ((java.util.Map<?, ?>) map.get(owner)).clear();
    }

    /** Logs in through the app's own client, as LoginActivity does, and keeps the user. */
    protected User login(String phone) {
        User user = AppClient.INSTANCE.getApiStore().apiLogin(phone, "123456", "test").blockingGet().getData();
        AuthManager.INSTANCE.setUserInfo(app, user);
        return user;
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main thread run until the condition holds, while replies come from the server. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    /** The body that this URL answers, read as UTF-8: a page that Robolectric's WebView would not load. */
    protected static String fetch(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
