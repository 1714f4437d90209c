package com.landanor.linkservice.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import com.landanor.linkservice.AppTest;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;

/** Steps that this package's tests share: taps and waits that move the clock on, as frames need. */
abstract class AccountTest extends AppTest {

    @Before
    public void pauseFrames() {
        // The home tab animates without end: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    void tap(View view) {
        view.performClick();
        later(20);
    }

    /** Lets frames and replies come until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            later(16);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Activity> T open() {
        T screen = next();
        later(20);
        return screen;
    }
}
