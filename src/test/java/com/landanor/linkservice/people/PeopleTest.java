package com.landanor.linkservice.people;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.widget.NumberPicker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Shared steps of the people tests: the home screen's endless animations get frames only as time passes. */
abstract class PeopleTest extends AppTest {

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Opens screens as AppTest does, keeping hold of them so that one can be come back to. */
    @Override
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * With frames paused, a layout request holds back the main thread's messages until the next
     * frame: let one frame pass whenever the main thread is left to run.
     */
    @Override
    protected void idle() {
        super.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Comes back to this screen from the screens opened over it. */
    void backTo(Activity a) {
        screens.get(a).pause().resume();
        later(50);
    }

    /** Logs in and opens the app's main screen, on the given tab. */
    MainActivity main(String phone, int tab) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        login(phone);
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(tab));
        later(50);
        return main;
    }

    /** Scrolls the home page down to the followed colleagues, as a user would, and looks for the text there. */
    boolean homeShows(MainActivity main, String text) {
        ((NestedScrollView) main.findViewById(R.id.nsv_content)).fullScroll(View.FOCUS_DOWN);
        later(20);
        return shows(main, text);
    }

    /** Lets frames and replies come until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            later(20);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets an animated scroll (a pager turning) run to its end: the screen is drawn as time passes. */
    void settle(Activity a) {
        for (int i = 0; i < 20; i++) {
            later(50);
            root(a).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The shown texts of the views with this id, in layout order. */
    static List<String> texts(View root, int id) {
        List<View> views = new ArrayList<>();
        collect(root, v -> v.getId() == id && v instanceof TextView, views);
        List<String> out = new ArrayList<>();
        for (View v : views) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The shown view whose text is this text. */
    static TextView text(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text), views);
        return views.isEmpty() ? null : (TextView) views.get(0);
    }

    static boolean shows(Activity a, String text) {
        return text(root(a), text) != null;
    }

    /** Taps the row that shows this text, as a finger on it would reach the first clickable view. */
    void tap(Activity a, String text) {
        View v = text(root(a), text);
        assertNotNull("no " + text + " shown", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    /** Hands the result that the finished screen set back to the screen that asked for it, as the system does. */
    void deliver(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        later(50);
    }

    /** Taps the title bar's menu, a moment after the last tap: the bar ignores taps within half a second of one. */
    void menu(Activity a) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(a.findViewById(R.id.fl_title_bar_menu));
    }

    /** Taps the sure button of the app's confirmation dialog with this tag. */
    void confirm(FragmentActivity a, String tag) {
        later(50);
        DialogFragment dialog = (DialogFragment) find(a.getSupportFragmentManager(), tag);
        assertNotNull("no dialog " + tag, dialog);
        click(dialog.getDialog().findViewById(R.id.tv_sure));
    }

    private static Fragment find(FragmentManager fm, String tag) {
        Fragment found = fm.findFragmentByTag(tag);
        for (Fragment f : fm.getFragments()) if (found == null && f != null) found = find(f.getChildFragmentManager(), tag);
        return found;
    }

    /** Sets the date picker that is showing to this day and confirms it. */
    void pickDate(int year, int month, int day) {
        later(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        int[] values = {year, month, day};
        String[] names = {"year", "month", "day"};
        for (int i = 0; i < 3; i++) {
            List<View> found = new ArrayList<>();
            String name = names[i];
            collect(content, v -> v instanceof NumberPicker && name.contentEquals(v.getContentDescription()), found);
            ((NumberPicker) found.get(0)).setValue(values[i]);
        }
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    interface Match {
        boolean test(View v);
    }

    /** Only views a user can see (or scroll to) count: not hidden, not on another page beside the screen. */
    static void collect(View v, Match m, List<View> out) {
        if (!v.isShown()) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (m.test(v) && at[0] >= 0 && at[0] < v.getRootView().getWidth()) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), m, out);
    }
}
