/*
 * Drives the plans screens end to end: plans are seeded through the app's API client into the stub
 * server, then the calendar, the day's list and the plan detail are worked by taps, and results
 * are checked in the server's store and in a fake device calendar provider. Every time is built
 * from `tomorrow`, set to midnight in `@Before`, so `at(n)` is n minutes after that midnight. Each
 * test first passes through `openPlansOnTomorrow`, which also seeds a plan at today 00:00 and
 * leaves tomorrow selected. Calendar cells are found by day number and white text colour, then
 * tapped through their enclosing GridView.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import stubserver.Store;

/** The plan calendar, a day's plans and their done toggle; creating, editing and deleting a plan. */
@Config(shadows = PlanTest.FrameworkViewAnimator.class)
public class PlanTest extends FlowTest {
    /** Robolectric's own ViewAnimator shows no child after addView(child, 0) on an empty flipper; the framework's code runs instead. */
    @Implements(ViewAnimator.class)
    public static class FrameworkViewAnimator extends ShadowViewGroup {
    }

    /**
     * Minute-precision format shared by the request fields in putPlan and by the checks on the
     * shown plan time.
     */
    private static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DeviceCalendar deviceCalendar;
    /** Tomorrow at 00:00, the day the plans are made for. */
    private final Calendar tomorrow = Calendar.getInstance();

    @Before
    public void deviceWithCalendar() {
        // Both calendar permissions are granted to the application before any screen opens, so the
        // flows that touch the device calendar run with access already given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registering the provider under CalendarContract.AUTHORITY sends every resolver call on
        // calendar URIs, including the test's own insert, to this fake.
        deviceCalendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Clearing hour, minute, second and millisecond leaves tomorrow at 00:00, so at(9 * 60) is
        // 09:00 tomorrow.
        for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) tomorrow.set(f, 0);
    }

    @Test
    public void calendarMarksPlannedDaysThenANewPlanWithAReminderAndTheDoneToggle() {
        // A remind value of -1 makes putPlan send no reminder fields.
        putPlan("晨会", at(9 * 60), -1);
        Activity plans = openPlansOnTomorrow();
        assertEquals(R.drawable.calendar_dot_white, dot(plans, tomorrow));
        Calendar today = Calendar.getInstance();
        // The calendar only shows today's cell when today and tomorrow share a month; otherwise
        // openPlansOnTomorrow has moved to the next month and the red mark of today's 00:00 plan
        // can't be seen.
        if (today.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH))
            assertEquals("a past plan", R.drawable.calendar_dot_red, dot(plans, today));

        click(plans.findViewById(R.id.iv_add_plan));
        Activity detail = next();
        // A new plan starts at 08:00 on the selected day.
        assertEquals(MINUTE.format(at(8 * 60)), text(root(detail), R.id.tv_plan_time));
        ((EditText) detail.findViewById(R.id.tv_plan_theme)).setText("拜访明远贸易");
        ((EditText) detail.findViewById(R.id.tv_plan_mark)).setText("带合同");
        // Two days before 08:00 tomorrow is 08:00 yesterday, already past, so saving must be
        // refused with a toast.
        remind(detail, "2天前");
        click(detail.findViewById(R.id.fl_title_bar_menu));
        assertEquals("提醒时间不能超过当前时间", toast());
        remind(detail, "30分钟前");
        assertEquals("30分钟前", text(root(detail), R.id.tv_plan_note));
        // The same menu is tapped a second time, now with a valid 30-minute reminder.
        tapAgain(detail.findViewById(R.id.fl_title_bar_menu));
        until("the saved plan", () -> plan("拜访明远贸易") != null);
        Store.Plan saved = plan("拜访明远贸易");
        assertEquals(at(8 * 60), saved.planTime);
        // 08:00 minus 30 minutes gives 07:30, that is at(450).
        assertEquals(at(8 * 60 - 30), saved.remindTime);
        until("the closed detail", detail::isFinishing);
        assertEquals(Arrays.asList("拜访明远贸易"), deviceCalendar.titles());
        // The device calendar gets exactly the one new event, with its reminder set 30 minutes
        // ahead.
        assertEquals(30L, (long) deviceCalendar.reminders.get(0).getAsLong(CalendarContract.Reminders.MINUTES));

        tapDay(plans, tomorrow);
        RecyclerView list = plans.findViewById(R.id.rv_plans);
        // Tapping the day reloads its list; the 08:00 plan is expected before the 09:00 one.
        until("both plans of the day", () -> texts(list, R.id.tv_item_plan_title).equals(Arrays.asList("拜访明远贸易", "晨会")));
        View morning = row(list, 1);
        click(morning.findViewById(R.id.ctv_completed));
        until("the plan done", () -> plan("晨会").status.equals("COMPLETED"));
        assertEquals("已完成", text(morning, R.id.ctv_completed));
        // The next completeWorkPlan request fails with HTTP 500, so the undo tap below must not
        // stick.
        server.failNextHttp("completeWorkPlan", 500);
        tapAgain(morning.findViewById(R.id.ctv_completed));
        until("the failed undo shown as done again", () -> text(morning, R.id.ctv_completed).equals("已完成"));
        // The server's record keeps COMPLETED after the failed undo.
        assertEquals("COMPLETED", plan("晨会").status);
    }

    @Test
    public void editThePlanTimeAndTitleThenDeleteItWithItsCalendarEvent() {
        // A 15-minute reminder on 09:00 gives a stored remindTime of 08:45.
        putPlan("周会", at(9 * 60), 15);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "周会");
        // The event with the plan's title is put straight into the fake calendar, so there is a
        // device event for the edit to rename and the delete to remove.
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        Activity plans = openPlansOnTomorrow();
        click(row(plans.findViewById(R.id.rv_plans), 0));
        Activity detail = next();
        assertEquals("15分钟前", text(root(detail), R.id.tv_plan_note));
        // An existing plan opens read-only with an edit menu; the first tap enters edit mode and
        // the tap after the changes saves.
        assertEquals("修改", text(root(detail), R.id.tv_title_bar_menu));
        click(detail.findViewById(R.id.fl_title_bar_menu));
        ((EditText) detail.findViewById(R.id.tv_plan_theme)).setText("周会改到十点");
        click(detail.findViewById(R.id.ll_plan_time));
        // Only hour and minute change; the date wheels are set back to tomorrow's date.
        pick(10, 0);
        assertEquals(MINUTE.format(at(10 * 60)), text(root(detail), R.id.tv_plan_time));
        click(detail.findViewById(R.id.fl_title_bar_menu));
        until("the changed plan", () -> plan("周会改到十点") != null);
        assertEquals(at(10 * 60), plan("周会改到十点").planTime);
        // The reminder keeps its 15-minute offset: 10:00 gives 09:45, that is at(585).
        assertEquals(at(10 * 60 - 15), plan("周会改到十点").remindTime);
        until("the closed detail", detail::isFinishing);
        // The device event now carries the new title and no other title is left.
        assertEquals(Arrays.asList("周会改到十点"), deviceCalendar.titles());

        tapDay(plans, tomorrow);
        RecyclerView list = plans.findViewById(R.id.rv_plans);
        until("the changed row", () -> texts(list, R.id.tv_item_plan_title).equals(Arrays.asList("周会改到十点")));
        tapAgain(row(list, 0));
        Activity again = next();
        click(again.findViewById(R.id.tv_delete));
        // Deleting asks for confirmation in a dialog before the request goes out.
        click(dialog(R.id.tv_sure).findViewById(R.id.tv_sure));
        until("the plan gone", () -> plan("周会改到十点") == null);
        assertTrue(deviceCalendar.titles().isEmpty());
    }

    /** With a past plan of today: home, the plans, and tomorrow's day in the calendar once marked, with its plans shown. */
    private Activity openPlansOnTomorrow() {
        // at(-24 * 60) is today at 00:00, a time already past when the test runs.
        putPlan("早会", at(-24 * 60), -1);
        click(home(LI).findViewById(R.id.tv_plan));
        Activity plans = next();
        RecyclerView list = plans.findViewById(R.id.rv_plans);
        // The calendar opens on the current month; when tomorrow falls in the next month, this
        // month's marks are awaited before moving on.
        if (Calendar.getInstance().get(Calendar.MONTH) != tomorrow.get(Calendar.MONTH)) {
            until("this month's marks", () -> dot(plans, Calendar.getInstance()) != 0);
            click(plans.findViewById(R.id.iv_next_month));
        }
        // Today's plans come by a request of their own, beside the marks: coming after tomorrow's, they would replace them.
        until("tomorrow marked and today's plans", () -> dot(plans, tomorrow) != 0
                && texts(list, R.id.tv_item_plan_title).equals(Arrays.asList("早会")));
        tapDay(plans, tomorrow);
        until("tomorrow's plans", () -> !texts(list, R.id.tv_item_plan_title).isEmpty()
                && !texts(list, R.id.tv_item_plan_title).contains("早会"));
        return plans;
    }

    /** The marker under the day's cell in the shown month, 0 when there is none. */
    private int dot(Activity plans, Calendar day) {
        TextView cell = cell(plans, day);
        Drawable d = cell == null ? null : cell.getCompoundDrawables()[3];
        // Index 3 of the compound drawables is the bottom one; the shadow gives the resource id it
        // was loaded from, or 0 is returned when the cell or drawable is missing.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private TextView cell(Activity plans, Calendar day) {
        for (View v : views(root(plans), v -> v.getId() == R.id.tvDay))
            if (((TextView) v).getText().toString().equals("" + day.get(Calendar.DAY_OF_MONTH)) && ((TextView) v).getCurrentTextColor() == -1)
                return (TextView) v;
        return null;
    }

    private void tapDay(Activity plans, Calendar day) {
        until("the day's cell", () -> cell(plans, day) != null);
        View cell = (View) cell(plans, day).getParent();
        while (!(cell.getParent() instanceof GridView)) cell = (View) cell.getParent();
        GridView grid = (GridView) cell.getParent();
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        idle();
    }

    /**
     * Opens the reminder screen, taps the option with the given text and hands that screen's
     * result back to the detail.
     */
    private void remind(Activity detail, String offset) {
        click(detail.findViewById(R.id.ll_plan_note));
        Activity times = next();
        tap(times, offset);
        returnResult(detail, times);
    }

    /** Sets the picker's hour and minute (the day stays as shown) and confirms. */
    private void pick(int hour, int minute) {
        View picker = dialog(android.R.id.button1);
        List<View> fields = views(picker, v -> v instanceof NumberPicker);
        Map<String, Integer> values = new HashMap<>();
        values.put("year", tomorrow.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0 while the wheel takes 1 to 12, so June (5) is set as 6.
        values.put("month", tomorrow.get(Calendar.MONTH) + 1);
        values.put("day", tomorrow.get(Calendar.DAY_OF_MONTH));
        values.put("hours", hour);
        values.put("minutes", minute);
        // Each wheel is matched by its content description, which must be one of the five keys
        // above.
        for (View f : fields) ((NumberPicker) f).setValue(values.get(f.getContentDescription().toString()));
        click(picker.findViewById(android.R.id.button1));
    }

    private long at(int minutesIntoTomorrow) {
        // The long factor keeps the product from overflowing int; at(-24 * 60) is tomorrow's
        // millis minus 86,400,000.
        return tomorrow.getTimeInMillis() + minutesIntoTomorrow * 60_000L;
    }

    private void putPlan(String title, long time, int remindMinutes) {
        // Each seeded plan is made while logged in as LI.
        login(LI);
        Map<String, Object> p = new HashMap<>();
        p.put("planTime", MINUTE.format(time));
        p.put("planTitle", title);
        p.put("planContent", "");
        // A negative remindMinutes leaves out both reminder fields; 15 on a 09:00 plan sends a
        // remindTime of 08:45.
        if (remindMinutes >= 0) {
            p.put("remind", title);
            p.put("remindTime", MINUTE.format(time - remindMinutes * 60_000L));
        }
        AppClient.INSTANCE.getApiStore().insertWorkPlan(p).blockingGet();
    }

    private Store.Plan plan(String title) {
        synchronized (server.store()) {
            // The store is read under its own lock, and the first plan with the title is returned,
            // or null when none matches.
            for (Store.Plan p : new ArrayList<>(server.store().plans)) if (p.title.equals(title)) return p;
        }
        return null;
    }
}
