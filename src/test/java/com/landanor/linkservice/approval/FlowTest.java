package com.landanor.linkservice.approval;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Store;

/** Steps a user takes in the work screens, shared by this package's tests; a tall screen shows whole details. */
@Config(qualifiers = "h1600dp")
abstract class FlowTest extends AppTest {
    static final String ZHANG = "13800000001", LI = "13800000002", WANG = "13800000003";

    /** The home screen's endless animations would keep idle() drawing frames forever; frames come as time passes. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** Lets time, frames and server replies pass until the condition holds. */
    void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            later(20);
            return condition.getAsBoolean();
        });
    }

    /** A tap, then a frame: with frames following the clock, messages held back until the next frame run too. */
    @Override
    protected void click(View view) {
        super.click(view);
        later(20);
    }

    MainActivity home(String phone) {
        login(phone);
        return start(MainActivity.class);
    }

    /** Work tab, then the tab with this title; returns its list once it shows a row. */
    RecyclerView workTab(MainActivity main, String title, Class<?> adapter) {
        click(main.findViewById(R.id.tv_work));
        until("the work pages", () -> ((ViewGroup) main.findViewById(R.id.vp_work)).getChildCount() == 7);
        tap(main, title);
        return list(main, adapter);
    }

    /** The shown list whose adapter is of this class, once it has a row. */
    RecyclerView list(Activity screen, Class<?> adapter) {
        RecyclerView[] found = new RecyclerView[1];
        until("a list of " + adapter.getSimpleName(), () -> {
            for (View v : views(root(screen), v -> v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())))
                if (((RecyclerView) v).getChildCount() > 0) found[0] = (RecyclerView) v;
            return found[0] != null;
        });
        return found[0];
    }

    View row(RecyclerView list, int position) {
        until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The showing dialog that has a shown view of this id, once there is one. */
    View dialog(int id) {
        View[] found = new View[1];
        until("a dialog", () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && shown(d.getWindow().getDecorView().findViewById(id))) found[0] = d.getWindow().getDecorView();
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a choice in the showing dialog that offers it. */
    void choose(String choice) {
        View[] found = new View[1];
        until("a dialog offering " + choice, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && shows(d.getWindow().getDecorView(), choice)) found[0] = d.getWindow().getDecorView();
            return found[0] != null;
        });
        tap(found[0], choice);
    }

    static List<View> views(View root, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        collect(root, p, out);
        return out;
    }

    private static void collect(View v, Predicate<View> p, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(root, v -> v.getId() == id && v instanceof TextView)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shows(View root, String text) {
        return !views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).isEmpty();
    }

    static boolean shown(View v) {
        return v != null && v.isShown();
    }

    void tap(Activity screen, String text) {
        tap(root(screen), text);
    }

    /** Taps the shown text, through the nearest view that takes taps, once it is there. */
    void tap(View root, String text) {
        until("'" + text + "' on screen", () -> shows(root, text));
        View v = views(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text)).get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    /** A second tap on a view that ignores taps coming within half a second of the last. */
    void tapAgain(View v) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(v);
    }

    /** Tapping the title bar's menu (e.g. 删除) and confirming the dialog that asks. */
    void deleteFromMenu(Activity screen) {
        click(screen.findViewById(R.id.fl_title_bar_menu));
        click(dialog(R.id.tv_sure).findViewById(R.id.tv_sure));
    }

    /** Delivers what the screen that was opened for a result handed back to the screen that asked. */
    void returnResult(Activity asked, Activity answered) {
        shadowOf(asked).receiveResult(answered.getIntent(), shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
        idle();
    }

    // region items put in place through the app's own client as their author

    static MultipartBody.Part part(String k, String v) {
        return MultipartBody.Part.createFormData(k, v);
    }

    static MultipartBody.Part photo(String name) {
        return MultipartBody.Part.createFormData("imageFiles[]", name, RequestBody.create(okhttp3.MediaType.parse("image/png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
    }

    static String approvers(int... ids) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < ids.length; i++) b.append(i > 0 ? "," : "").append("{\"userId\":").append(ids[i]).append(",\"approveOrder\":").append(i + 1).append('}');
        return b.append(']').toString();
    }

    Store.Work latest(String type) {
        synchronized (server.store()) {
            Store.Work last = null;
            for (Store.Work w : server.store().works) if (w.type.equals(type)) last = w;
            assertNotNull(type, last);
            return last;
        }
    }

    Store.Work addLeave(String author, String reason, int... approvers) {
        login(author);
        AppClient.INSTANCE.getApiStore().addLeave(part("leaveType", "SICK"), part("startTime", "2030-01-02 09:00"),
                part("endTime", "2030-01-03 18:00"), part("totalDay", "2"), part("content", reason),
                part("approveList", approvers(approvers))).blockingGet();
        return latest("leave");
    }

    Store.Work addMoney(String type, String author, String title, int... approvers) {
        login(author);
        MultipartBody.Part[] parts = {part(type + "Title", title), part(type + "Amount", "300"), part("content", title),
                part("approveList", approvers(approvers))};
        if (type.equals("loan")) AppClient.INSTANCE.getApiStore().addLoan(parts).blockingGet();
        else AppClient.INSTANCE.getApiStore().addReimburse(parts).blockingGet();
        return latest(type);
    }

    Store.Work addApply(String author, String content, int... approvers) {
        login(author);
        AppClient.INSTANCE.getApiStore().addApply(part("content", content), part("approveList", approvers(approvers))).blockingGet();
        return latest("apply");
    }

    Store.Work addTask(String author, String title, int... executors) {
        login(author);
        StringBuilder ids = new StringBuilder();
        for (int id : executors) ids.append(ids.length() > 0 ? "," : "").append(id);
        AppClient.INSTANCE.getApiStore().addTask(part("taskTitle", title), part("content", title),
                part("executors", "[" + ids + "]")).blockingGet();
        return latest("task");
    }

    // endregion

    static Store.Approver approver(Store.Work w, int userId) {
        for (Store.Approver a : w.approvers) if (a.userId == userId) return a;
        return null;
    }
}
