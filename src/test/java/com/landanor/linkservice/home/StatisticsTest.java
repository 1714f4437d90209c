/*
 * Checks the attendance statistics screen against data seeded into the stub server's store for one
 * past weekday. Each test first seeds two sign records, a field visit and an approved leave.
 * `statistics()` then opens the screen, waits for today's load and picks the seeded day in the
 * date dialog. The tests read per-person cells and the summary line, and open the detail screen
 * behind each count. Every wait polls with `until`, and `cell` returns an empty string while a row
 * is missing so the polling keeps going instead of failing.
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.Store;

/** Attendance statistics by department and person, day, week and month, and their details. */
public class StatisticsTest extends LocatedTest {
    /** A past working day whose day of the month every month has. */
    private Calendar day;

    @Before
    public void seedADay() {
        // Starts from today and steps back at least one day, so the seeded day is always in the
        // past. Example: on Monday the 3rd it passes Sunday the 2nd and Saturday the 1st, then the
        // previous month's days after the 28th, and stops on the first weekday from the 28th
        // downward.
        day = Calendar.getInstance();
        do day.add(Calendar.DAY_OF_MONTH, -1);
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                || day.get(Calendar.DAY_OF_MONTH) > 28);
        // The store is changed under its own lock because the stub server reads it from its own
        // threads.
        synchronized (server.store()) {
            Store st = server.store();
            // User 3 signs in at 09:30 and out at 17:00, which the assertions read as one late
            // arrival and one early leave under 王强. User 5 signs in but never signs out.
            st.signs.add(sign(3, day, "09:30", "17:00"));
            st.signs.add(sign(5, day, "08:50", null));
            // The `work` helper gives this field visit the id 903 and the leave below the id 902,
            // so the two records don't share an id.
            Store.Work visit = work("fieldwork", 3, at(day, "14:00"));
            visit.fields.put("labelId", "1");
            visit.fields.put("labelType", "CUSTOMER");
            visit.fields.put("labelData", "[]");
            visit.fields.put("location", "杭州市上城区解放路18号");
            visit.fields.put("latitude", "30.2592");
            visit.fields.put("longitude", "120.1720");
            visit.fields.put("note", "回访");
            // The visit time is sent as epoch milliseconds in text, like the leave's start and end
            // times.
            visit.fields.put("fieldworkTime", String.valueOf(at(day, "14:00")));
            st.works.add(visit);
            // An approved leave of one whole day, of type SICK, with one approver who has also
            // passed it.
            Store.Work leave = work("leave", 2, at(day, "08:00"));
            leave.status = "PASS";
            leave.fields.put("leaveType", "SICK");
            leave.fields.put("startTime", String.valueOf(at(day, "09:00")));
            leave.fields.put("endTime", String.valueOf(at(day, "18:00")));
            leave.fields.put("totalDay", "1");
            Store.Approver boss = new Store.Approver();
            boss.userId = 1;
            boss.order = 1;
            boss.status = "PASS";
            leave.approvers.add(boss);
            st.works.add(leave);
        }
    }

    private static long at(Calendar day, String hhmm) {
        // Works on a clone so the shared `day` keeps its time of day. The input must be "HH:mm"
        // with two hour digits: "09:30" gives hour 9 and minute 30, with seconds and milliseconds
        // cleared.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Store.Sign sign(int userId, Calendar day, String in, String out) {
        Store.Sign g = new Store.Sign();
        g.userId = userId;
        g.settingsId = 1;
        // The day key is the local date in yyyy-MM-dd, formatted in the default locale like the
        // times built by `at`.
        g.day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
        g.signinTime = at(day, in);
        // A null sign-out is stored as 0, meaning the person never signed out.
        g.signoutTime = out == null ? 0 : at(day, out);
        return g;
    }

    private static Store.Work work(String type, int userId, long time) {
        Store.Work w = new Store.Work();
        w.type = type;
        w.userId = userId;
        w.id = 900 + userId;
        w.createTime = w.updateTime = time;
        return w;
    }

    /** Home, then the statistics of the seeded day, picked as a user picks it. */
    private Activity statistics() {
        // Logs in with the account whose rows the assertions expect, then goes from the home
        // screen into the statistics screen.
        login("13800000001");
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_attendance_statistics));
        Activity screen = next();
        // The screen loads today as it opens: coming after the picked day's, that reply would replace it.
        until("today's rows", () -> texts(list(screen), R.id.name_tv).contains("王强"));
        // Opens the date dialog and sets its year, month and day pickers one at a time; the month
        // is 1-based, so `Calendar.MONTH` gets 1 added.
        click(screen.findViewById(R.id.tv_title_search_date));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        setPicker(picker.getWindow().getDecorView(), "year", day.get(Calendar.YEAR));
        setPicker(picker.getWindow().getDecorView(), "month", day.get(Calendar.MONTH) + 1);
        setPicker(picker.getWindow().getDecorView(), "day", day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        // Only the seeded day gives 王强 one late arrival, so this wait ends once the picked day's
        // data has replaced today's.
        until("王强's row", () -> cell(screen, "王强", R.id.lated_tv).equals("1"));
        return screen;
    }

    private static boolean setPicker(View v, String name, int value) {
        // A depth-first search for the NumberPicker whose content description equals `name`. It
        // returns true on the first match so no other picker is changed.
        if (v instanceof NumberPicker && name.contentEquals(v.getContentDescription())) {
            ((NumberPicker) v).setValue(value);
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (setPicker(((ViewGroup) v).getChildAt(i), name, value)) return true;
        return false;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.rv_attendance_statistics_list);
    }

    private static String cell(Activity screen, String name, int id) {
        // `rowWith` throws an AssertionError when no row shows the name yet; the error becomes ""
        // so polling callers can retry.
        try {
            return ((TextView) rowWith(list(screen), R.id.name_tv, name).findViewById(id)).getText().toString();
        } catch (AssertionError e) {
            return "";
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a person's count and opens the detail screen it starts. */
    private Activity detail(Activity screen, String name, int id) {
        // Taps the count in the person's row and takes the screen it starts. The half-second pause
        // lets that screen begin loading before the caller's own wait.
        click(rowWith(list(screen), R.id.name_tv, name).findViewById(id));
        Activity detail = next();
        later(500);
        return detail;
    }

    @Test
    public void aDayByPersonAndEachDetail() {
        Activity screen = statistics();
        // Everyone in the company is listed, including people with nothing on that day.
        assertEquals(Arrays.asList("张伟", "李娜", "王强", "刘洋", "陈静"), texts(list(screen), R.id.name_tv));
        assertEquals("迟到 1次", text(screen, R.id.tv_attendance_statistics_summary_late));
        assertEquals("早退 1次", text(screen, R.id.tv_attendance_statistics_summary_leave_early));
        assertEquals("请假 1次", text(screen, R.id.tv_attendance_statistics_summary_leave));
        assertEquals("未考勤 7次", text(screen, R.id.tv_attendance_statistics_summary_unattend));
        assertEquals("外勤 1次", text(screen, R.id.tv_attendance_statistics_summary_field_service));
        assertEquals("1", cell(screen, "陈静", R.id.no_sign));
        // Detail screens label days as month and day without leading zeros, for example 6月5日.
        String date = new SimpleDateFormat("M月d日", Locale.getDefault()).format(day.getTime());

        Activity late = detail(screen, "王强", R.id.lated_tv);
        // The late list shows two amount texts, a total and the day's own line, so the wait is for
        // both.
        until("the late list", () -> texts(late.getWindow().getDecorView(), R.id.tv_amount).size() == 2);
        assertEquals("迟到详情", text(late, R.id.tv_title_bar_title));
        // 09:30 against the expected start gives 30 minutes late. The early list below gives 60
        // minutes for the 17:00 sign-out.
        assertEquals(Arrays.asList("30min", "迟到30min"), texts(late.getWindow().getDecorView(), R.id.tv_amount));
        assertEquals(Arrays.asList(date), texts(late.getWindow().getDecorView(), R.id.tv_date));
        assertEquals(Arrays.asList("上班签到：9:30"), texts(late.getWindow().getDecorView(), R.id.tv_time));

        Activity early = detail(screen, "王强", R.id.leave_early_tv);
        until("the early list", () -> texts(early.getWindow().getDecorView(), R.id.tv_amount).size() == 2);
        assertEquals(Arrays.asList("60min", "早退60min"), texts(early.getWindow().getDecorView(), R.id.tv_amount));
        assertEquals(Arrays.asList("下班签退：17:00"), texts(early.getWindow().getDecorView(), R.id.tv_time));

        Activity unsigned = detail(screen, "陈静", R.id.no_sign);
        // 陈静 has one unsigned entry; its key is the date and its value says the sign-out is
        // missing.
        until("the unsigned list", () -> !texts(unsigned.getWindow().getDecorView(), R.id.tv_value).isEmpty());
        assertEquals(Arrays.asList(date), texts(unsigned.getWindow().getDecorView(), R.id.tv_key));
        assertEquals(Arrays.asList("下班未打卡"), texts(unsigned.getWindow().getDecorView(), R.id.tv_value));

        Activity leave = detail(screen, "李娜", R.id.off_work_tv);
        // Leave totals are shown as decimal days, so the one-day sick leave reads 1.0 and the
        // other kind reads 0.0.
        until("the leave totals", () -> text(leave, R.id.tv_sick_leave).equals("1.0"));
        assertEquals("0.0", text(leave, R.id.tv_business_leave));

        Activity visits = detail(screen, "王强", R.id.outside_work);
        until("the visits", () -> !texts(visits.getWindow().getDecorView(), R.id.tv_name).isEmpty());
        assertEquals(Arrays.asList("王强"), texts(visits.getWindow().getDecorView(), R.id.tv_name));
    }

    @Test
    public void byDepartmentThenPersonAndByWeekAndMonth() {
        // One more late sign-in in the same week and month.
        Calendar other = (Calendar) day.clone();
        // Moves one day forward when the seeded day is a Monday or the 1st, and back otherwise, so
        // the extra day stays in the same Monday-start week and the same month. Example: Wednesday
        // the 10th gives Tuesday the 9th, and Monday the 1st gives Tuesday the 2nd.
        other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        synchronized (server.store()) {
            // At 09:10 this sign-in is late, so week and month show two late arrivals while the
            // seeded day still shows one.
            server.store().signs.add(sign(3, other, "09:10", "18:30"));
        }
        Activity screen = statistics();

        click(screen.findViewById(R.id.ctv_choose_department));
        View panel = screen.findViewById(R.id.ll_choose_department_container);
        until("the departments", () -> texts(panel, R.id.item_tv).contains("销售部"));
        assertEquals(Arrays.asList("全部", "总经办", "销售部", "技术部"), texts(panel, R.id.item_tv));
        // Picking a department adds a column with "全部" and its two members, which brings the
        // panel's item count from four to seven.
        click(department(panel, "销售部", 0));
        until("its members", () -> texts(panel, R.id.item_tv).size() == 7);
        // The second "全部" is the one in the member column, so this picks the whole department; the
        // panel then closes and the title shows the department.
        click(department(panel, "全部", 1));
        until("the department's rows", () -> texts(list(screen), R.id.name_tv).size() == 2);
        assertEquals(Arrays.asList("李娜", "王强"), texts(list(screen), R.id.name_tv));
        assertEquals("销售部", text(screen, R.id.ctv_choose_department));
        assertEquals(View.GONE, panel.getVisibility());

        click(screen.findViewById(R.id.ctv_choose_department));
        // With the panel reopened, the first 王强 entry narrows the list to that one person.
        click(department(panel, "王强", 0));
        until("the person's row", () -> texts(list(screen), R.id.name_tv).equals(Arrays.asList("王强")));

        // Each period tab reloads the rows; the wait conditions show the count changing from day
        // to week and month.
        click(screen.findViewById(R.id.ctv_title_date_interval_week));
        until("the week", () -> cell(screen, "王强", R.id.lated_tv).equals("2"));
        assertEquals("迟到 2次", text(screen, R.id.tv_attendance_statistics_summary_late));
        click(screen.findViewById(R.id.ctv_title_date_interval_day));
        until("the day", () -> cell(screen, "王强", R.id.lated_tv).equals("1"));
        click(screen.findViewById(R.id.ctv_title_date_interval_month));
        until("the month", () -> cell(screen, "王强", R.id.lated_tv).equals("2"));

        // A zero count opens nothing.
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        assertEquals("0", cell(screen, "王强", R.id.off_work_tv));
        click(rowWith(list(screen), R.id.name_tv, "王强").findViewById(R.id.off_work_tv));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The n-th row showing this name in the department panel's columns. */
    private static View department(View panel, String name, int n) {
        // Scans the columns from left to right and each column from top to bottom.
        ViewGroup columns = panel.findViewById(R.id.ll_container);
        for (int c = 0; c < columns.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) columns.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) {
                TextView row = (TextView) column.getChildAt(i);
                // `n` only counts down when the text matches, because `&&` short-circuits. So `n`
                // counts matching rows, and n = 1 skips the first match.
                if (row.getText().toString().equals(name) && n-- == 0) return row;
            }
        }
        // Thrown as an assertion failure, like `rowWith`, so a missing row fails the test and
        // `cell` treats it as not shown yet.
        throw new AssertionError("no department row " + name);
    }
}
