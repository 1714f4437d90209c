package com.landanor.linkservice.work;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.main.WorkFragment;
import com.landanor.linkservice.ui.work.WorkAddActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Store;

/** Shared steps of the work tests. The home tab's endless animations get frames only as time passes. */
abstract class WorkTest extends AppTest {
    MainActivity main;

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        if (Boolean.getBoolean("work.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** Logs in, opens the app and its Work tab. */
    MainActivity openWork(String phone) {
        login(phone);
        main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_work));
        later(50);
        return main;
    }

    /** Taps the Work tab's title at this index and waits for its page's first load. */
    View tab(int index) {
        ViewPager pager = main.findViewById(R.id.vp_work);
        await("work pages", () -> pager.getChildCount() == pager.getAdapter().getCount());
        List<View> titles = new ArrayList<>();
        collect(main.findViewById(R.id.indicator_work), v -> v instanceof TextView, titles);
        click(titles.get(index));
        later(50);
        Fragment work = main.getSupportFragmentManager().findFragmentByTag(WorkFragment.Companion.getTAG());
        View page = work.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index).getView();
        await("tab " + index + " loaded", () -> page.findViewById(R.id.iv_progress).getVisibility() == View.GONE);
        return page;
    }

    /** Waits until the page shows this text in views with this id. */
    void shows(View page, int id, String text) {
        await(text + " shown", () -> texts(page, id).contains(text));
    }

    /** "+" on the Work tab, then the create screen with this label in the chooser. */
    <T extends Activity> T create(int chooserId) {
        click(main.findViewById(R.id.iv_add));
        WorkAddActivity add = next();
        click(add.findViewById(chooserId));
        return next();
    }

    /** The title bar's submit; it takes one tap per half second, so a user's next tap comes later. */
    void submit(Activity a) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(a.findViewById(R.id.fl_title_bar_menu));
    }

    void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Lets frames and replies come until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            later(20);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (last toast: " + toast() + ")");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with this text. */
    void awaitToast(String text) {
        await("toast " + text, () -> text.equals(toast()));
    }

    // region contact picker, gallery, pickers

    /** In the contact picker the caller opened: ticks these colleagues and confirms; the result goes back to the caller. */
    void pickContacts(Activity caller, String... names) {
        Activity contacts = next();
        for (String name : names) {
            await(name + " listed", () -> text(root(contacts), name) != null);
            tap(root(contacts), name);
        }
        click(contacts.findViewById(R.id.tv_enter));
        giveBack(caller, contacts);
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    void giveBack(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        later(50);
    }

    /** The "+" cell of the approver grid, then these colleagues in the picker. */
    void chooseApprovers(Activity a, String... names) {
        android.widget.GridView grid = a.findViewById(R.id.gv_approve_person);
        cell(grid, grid.getAdapter().getCount() - 1);
        pickContacts(a, names);
    }

    /** The names shown in the approver grid. */
    static List<String> approvers(Activity a) {
        return texts(a.findViewById(R.id.gv_approve_person), R.id.tv_name);
    }

    void cell(android.widget.GridView grid, int position) {
        later(50);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        later(50);
    }

    /** Puts a photo in the gallery, picks it through the screen's photo grid and waits until it is compressed. */
    void addPhoto(FragmentActivity a) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "receipt.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.widget.GridView grid = a.findViewById(R.id.gv_pic);
        int last = grid.getAdapter().getCount() - 1;
        cell(grid, last);
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("com.landanor.common.imagepreviewer.ImageSelector");
        assertNotNull("no photo sheet", sheet);
        click(sheet.getView().findViewById(R.id.tv_choose));
        Activity gallery = next();
        android.widget.ListView list = (android.widget.ListView) find(root(gallery), v -> v instanceof android.widget.ListView);
        later(50);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(find(root(gallery), v -> v instanceof android.widget.Button));
        giveBack(a, gallery);
        int before = last;
        await("photo compressed", () -> grid.getAdapter().getCount() - 1 > before);
    }

    /** The time picker that is showing: sets the fields it has to this time, then OK. */
    void pickTime(Calendar c) {
        AlertDialog d = picker();
        setPicker(d, "year", c.get(Calendar.YEAR));
        setPicker(d, "month", c.get(Calendar.MONTH) + 1);
        setPicker(d, "day", c.get(Calendar.DAY_OF_MONTH));
        setPicker(d, "hours", c.get(Calendar.HOUR_OF_DAY));
        setPicker(d, "minutes", c.get(Calendar.MINUTE));
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        later(50);
    }

    /** The option picker that is showing: these rows, then OK. */
    void pickOptions(int... rows) {
        AlertDialog d = picker();
        for (int i = 0; i < rows.length; i++) setPicker(d, "options" + (i + 1), rows[i]);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        later(50);
    }

    /** The picker dialog that is showing. */
    private AlertDialog picker() {
        later(50);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof NumberPicker) != null) return (AlertDialog) d;
        }
        throw new AssertionError("no picker shown");
    }

    private static void setPicker(Dialog d, String name, int value) {
        View v = find(d.getWindow().getDecorView(), x -> x instanceof NumberPicker && name.contentEquals(x.getContentDescription()));
        if (v == null) return;
        NumberPicker p = (NumberPicker) v;
        p.setValue(value);
    }

    // endregion

    // region server

    /** Adds an item as the logged-in user through the app's own client, as another screen would have. */
    static void seed(String type, String... keysAndValues) {
        okhttp3.MultipartBody.Part[] parts = new okhttp3.MultipartBody.Part[keysAndValues.length / 2];
        for (int i = 0; i < parts.length; i++)
            parts[i] = okhttp3.MultipartBody.Part.createFormData(keysAndValues[2 * i], keysAndValues[2 * i + 1]);
        com.landanor.linkservice.retrofit.ApiStore api = com.landanor.linkservice.retrofit.AppClient.INSTANCE.getApiStore();
        io.reactivex.Single<? extends com.landanor.linkservice.pojo.http.HttpResponse<?>> call;
        switch (type) {
            case "diary": call = api.addDiary(parts); break;
            case "task": call = api.addTask(parts); break;
            case "loan": call = api.addLoan(parts); break;
            case "reimburse": call = api.addReimburse(parts); break;
            case "leave": call = api.addLeave(parts); break;
            default: call = api.addApply(parts);
        }
        if (!call.blockingGet().getStatus()) throw new AssertionError("could not add " + type);
    }

    /** The newest item of this type on the server. */
    Store.Work newest(String type) {
        Store st = server.store();
        synchronized (st) {
            Store.Work last = null;
            for (Store.Work w : st.works) if (w.type.equals(type) && !w.deleted) last = w;
            return last;
        }
    }

    /** How many items of this type the server holds. */
    static int count(String type) {
        Store st = server.store();
        synchronized (st) {
            int n = 0;
            for (Store.Work w : st.works) if (w.type.equals(type) && !w.deleted) n++;
            return n;
        }
    }

    /** Taps submit and expects this toast and nothing sent. */
    void refused(Activity a, String type, String toast) {
        int before = count(type);
        submit(a);
        org.junit.Assert.assertEquals(toast, toast());
        later(100);
        org.junit.Assert.assertEquals(before, count(type));
    }

    static List<String> names(List<Store.Approver> approvers) {
        List<String> out = new ArrayList<>();
        for (Store.Approver a : approvers) out.add(server.store().user(a.userId).name);
        return out;
    }

    // endregion

    // region views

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
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    static View find(View root, Predicate<View> m) {
        List<View> views = new ArrayList<>();
        collect(root, m, views);
        return views.isEmpty() ? null : views.get(0);
    }

    /** Taps the view that shows this text, as a finger reaches its first clickable parent. */
    void tap(View root, String text) {
        View v = text(root, text);
        assertNotNull("no " + text + " shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    static void collect(View v, Predicate<View> m, List<View> out) {
        if (!v.isShown()) return;
        if (m.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), m, out);
    }

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? name(v) : "-") + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }

    // endregion
}
