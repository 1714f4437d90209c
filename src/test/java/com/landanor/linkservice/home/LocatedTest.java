package com.landanor.linkservice.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.amap.api.location.AMapLocationClient;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import stubserver.Store;

/** Steps shared by this package's tests: a device position, and waiting while frames pass. */
abstract class LocatedTest extends AppTest {

    /** The home page animates without end; frames then run only as the clock is moved on. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Frames are due only as the clock moves on, and a view waiting for its frame holds back the
     * main thread's other messages (a fragment's commit, say), so idling lets one frame pass too.
     */
    @Override
    protected void idle() {
        super.idle();
        later(20);
    }

    /** Puts the device at this position, with location allowed and the Geocoder's address for it. */
    protected void placeAt(double lat, double lng, String city, String address) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address found = new Address(Locale.CHINA);
        found.setLocality(city);
        found.setAddressLine(0, address);
        shadowOf(AMapLocationClient.geocoder(app)).setFromLocation(Collections.singletonList(found));
    }

    /** Waits for the condition while replies arrive and frames are drawn. */
    protected void until(String what, BooleanSupplier condition) {
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (last toast: " + toast() + ")");
        }
    }

    /** Hands the result that the finished screen set back to the screen that asked for it, as the system does. */
    protected void deliver(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        later(50);
    }

    /** Taps the title bar's menu; the bar ignores a tap within half a second (of real time) of the last. */
    protected void menu(Activity screen) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(screen.findViewById(R.id.fl_title_bar_menu));
    }

    /** Like next(), with the screen's lifecycle kept in hand. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> nextController() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle();
        return c;
    }

    /** The texts of the TextViews with this id under the view, in layout order. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** The first TextView under root showing exactly this text, or null. */
    protected static TextView shown(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = shown(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the text on the screen through the nearest view that takes taps, once it is there. */
    protected void tap(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        until("'" + text + "' on screen", () -> shown(root, text) != null);
        View v = shown(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    /** The first view under root whose TextView child with this id shows the text. */
    protected static View rowWith(View root, int id, String text) {
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                View t = c.findViewById(id);
                if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) return c;
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    /** The user's field visits that the server did not hold before the test. */
    protected List<Store.Work> visits() {
        synchronized (server.store()) {
            List<Store.Work> out = new java.util.ArrayList<>();
            for (Store.Work w : server.store().works)
                if (w.type.equals("fieldwork") && w.userId == 3 && !seeded.contains(w.id)) out.add(w);
            return out;
        }
    }

    private final java.util.Set<Integer> seeded = new java.util.HashSet<>();

    @Before
    public void noteTheSeededVisits() {
        synchronized (server.store()) {
            for (Store.Work w : server.store().works) seeded.add(w.id);
        }
    }
}
