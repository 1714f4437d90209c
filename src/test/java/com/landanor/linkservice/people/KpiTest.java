/*
 * These tests walk the app's KPI screens the way a user would and check both the screens and the
 * stub server's stored assessments. The user is 13800000002, shown as 李娜. Each test opens the
 * round list from the home tab. `round` and `awaitStaff` reach a round's staff screen, and
 * `expand` and `score` fill in the scoring bars. `june` and `scores` then read back what the
 * server saved. The store is read under its lock, and a deep copy is taken before the lock is
 * released. The ranking test also drives the filter screen and its department popup, then hands
 * the filter's result back by hand.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** KPI rounds, assessing myself, scoring a subordinate, the ranking and a member's work summary. */
public class KpiTest extends PeopleTest {

    /**
     * Opens the KPI round list from the main screen, taps the round with this title once it is
     * listed, and returns the staff screen after both of its cards have loaded.
     */
    private Activity round(MainActivity main, String name) {
        click(main.findViewById(R.id.tv_company_kpi));
        Activity kpi = next();
        await("rounds", () -> shows(kpi, name));
        tap(kpi, name);
        Activity staff = next();
        awaitStaff(staff);
        return staff;
    }

    /** My own card and the ones I score come by two requests, in either order: waits for both. */
    private void awaitStaff(Activity staff) {
        await("staff", () -> shows(staff, "李娜") && shows(staff, "王强"));
    }

    /** Opens every item's scoring, as a tap on its title does. */
    private void expand(Activity a) {
        for (String item : new String[]{"目标完成率", "客户拓展", "团队协作", "工作积极性"}) tap(a, item);
    }

    /** Moves the score bars with this id, in the order shown, to these scores. */
    private void score(Activity a, int bar, int... scores) {
        // `collect` only gathers bars that are shown, so `expand` must run first or the count
        // check below fails.
        List<View> bars = new ArrayList<>();
        collect(root(a), v -> v.getId() == bar, bars);
        // Fails at once when the number of visible bars differs from the number of scores given,
        // instead of moving the wrong bars.
        assertEquals(scores.length, bars.size());
        for (int i = 0; i < scores.length; i++) ((SeekBar) bars.get(i)).setProgress(scores[i]);
    }

    /** The stored assessment of this user in the June round. */
    private JsonObject june(int userId) {
        synchronized (server.store()) {
            // Takes the first entry whose userId matches and whose achievementSettingId is 2, and
            // fails with the user id when none matches.
            for (JsonObject o : server.store().achievements)
                if (o.get("userId").getAsInt() == userId && o.get("achievementSettingId").getAsInt() == 2) return o.deepCopy();
        }
        throw new AssertionError(userId);
    }

    private List<Integer> scores(JsonObject achievement, String who) {
        List<Integer> out = new ArrayList<>();
        // Reads `<who>Score` from each entry of `defines`, in array order. For example, who
        // `employee` reads `employeeScore`.
        for (JsonElement d : achievement.getAsJsonArray("defines")) out.add(d.getAsJsonObject().get(who + "Score").getAsInt());
        return out;
    }

    @Test
    public void assessMyself() {
        MainActivity main = main("13800000002", R.id.tv_homepage);
        click(main.findViewById(R.id.tv_company_kpi));
        Activity kpi = next();
        await("rounds", () -> shows(kpi, "2024年6月考核"));
        assertEquals(Arrays.asList("2024年6月考核", "2024年5月考核"), texts(root(kpi), R.id.tv_name));
        // Only one status label is expected, although two rounds are listed.
        assertEquals(Arrays.asList("待评价"), texts(root(kpi), R.id.tv_status));
        tap(kpi, "2024年6月考核");
        Activity staff = next();
        awaitStaff(staff);
        // My own card, then the ones I score, under their department.
        assertEquals(Arrays.asList("李娜", "王强"), texts(root(staff), R.id.tv_name));
        assertTrue(shows(staff, "销售部"));
        // 王强 has not assessed himself yet, so he cannot be scored.
        tap(staff, "王强");
        assertEquals("自评未完成", toast());

        click(staff.findViewById(R.id.isv_self_assessment));
        Activity assess = next();
        await("items", () -> shows(assess, "团队协作"));
        expand(assess);
        // The four bars take 28, 18, 14 and 13. Their sum, 73, is the total that the staff screen
        // must show after returning to it.
        score(assess, R.id.sb_self_score, 28, 18, 14, 13);
        ((EditText) assess.findViewById(R.id.et_self_summary_comment)).setText("完成六月销售目标。");
        tap(assess, "提交");
        // The submit dialog is a support-library fragment, so the screen is cast to
        // `FragmentActivity` for `confirm` to search its fragment managers.
        confirm((android.support.v4.app.FragmentActivity) assess, "submitHintDialog");
        await("submitted", assess::isFinishing);
        assertEquals("成功", toast());
        JsonObject mine = june(2);
        assertTrue(mine.get("employeeCompleted").getAsBoolean());
        assertEquals(Arrays.asList(28, 18, 14, 13), scores(mine, "employee"));
        assertEquals("完成六月销售目标。", mine.get("summary").getAsString());

        // Pausing and resuming the staff screen makes it refresh from the server. The wait then
        // needs its self-score label to read 自评 and 73 on two lines.
        backTo(staff);
        await("my total", () -> texts(root(staff), R.id.tv_self_score).contains("自评\n73"));
    }

    @Test
    public void scoreASubordinateAndReadHisWorkSummary() {
        // Marks user 3's June self-assessment as completed directly in the store, so that tapping
        // 王强 opens scoring instead of the 自评未完成 toast.
        synchronized (server.store()) {
            for (JsonObject o : server.store().achievements)
                if (o.get("userId").getAsInt() == 3 && o.get("achievementSettingId").getAsInt() == 2) o.addProperty("employeeCompleted", true);
        }
        Activity staff = round(main("13800000002", R.id.tv_homepage), "2024年6月考核");
        tap(staff, "王强");
        Activity assess = next();
        await("items", () -> shows(assess, "团队协作"));

        // His work in June 2024: one journal and one field visit, no attendance on 20 working days.
        click(assess.findViewById(R.id.tv_work));
        Activity summary = next();
        // Gives the summary screen a moment to lay out before its year and month are tapped.
        later(50);
        tap(summary, "2024");
        tap(summary, "6");
        await("summary", () -> texts(root(summary), R.id.tv_no_attendance_num).equals(Arrays.asList("20")));
        assertEquals(Arrays.asList("1"), texts(root(summary), R.id.tv_dairy_num));
        assertEquals(Arrays.asList("1"), texts(root(summary), R.id.tv_fieldwork_num));
        assertEquals(Arrays.asList("0"), texts(root(summary), R.id.tv_attendance_num));
        // Closes the summary so that the scoring screen is again the one being driven.
        summary.finish();

        // A score left at 0 is asked about, and can be sent so.
        expand(assess);
        score(assess, R.id.sb_leader_score, 25, 16, 0, 13);
        tap(assess, "提交");
        // Because one score is 0, submitting raises the zero-score dialog, and confirming it sends
        // the scores as they are.
        confirm((android.support.v4.app.FragmentActivity) assess, "zeroPointHintDialog");
        await("scored", assess::isFinishing);
        JsonObject his = june(3);
        assertTrue(his.get("leaderCompleted").getAsBoolean());
        assertEquals(Arrays.asList(25, 16, 0, 13), scores(his, "leader"));
    }

    @Test
    public void rankingByDepartmentAndPeriod() {
        MainActivity main = main("13800000002", R.id.tv_homepage);
        click(main.findViewById(R.id.tv_company_kpi));
        Activity kpi = next();
        click(kpi.findViewById(R.id.ctv_kpi_rank));
        // By default: my department in the latest round, where nobody is scored yet.
        await("empty ranking", () -> shows(kpi, "暂无数据，点击刷新"));
        assertEquals(Arrays.asList("销售部"), texts(root(kpi), R.id.tv_filter_department));
        assertEquals(Arrays.asList("2024年6月"), texts(root(kpi), R.id.tv_filter_date));

        click(kpi.findViewById(R.id.cl_filter));
        Activity filter = next();
        later(50);
        tap(filter, "5");
        click(filter.findViewById(R.id.tv_department));
        // The department list opens in a popup window, outside the activity's view tree, so it is
        // found through the application's shadow.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        await("departments", () -> text(popup, "技术部") != null);
        tapIn(popup, "技术部");
        click(popup.findViewById(R.id.tv_confirm));
        click(filter.findViewById(R.id.tv_filter_confirm));
        // The filter screen finishes with a result, and `deliver` passes it to the KPI screen,
        // which then reloads the ranking for 技术部 in 2024年5月.
        deliver(kpi, filter);

        await("ranking", () -> shows(kpi, "陈静"));
        assertEquals(Arrays.asList("技术部"), texts(root(kpi), R.id.tv_filter_department));
        assertEquals(Arrays.asList("2024年5月"), texts(root(kpi), R.id.tv_filter_date));
        assertEquals(Arrays.asList("刘洋", "陈静"), texts(root(kpi), R.id.tv_name));
        // Rows are listed by score from highest to lowest: 93.0 before 83.0.
        assertEquals(Arrays.asList("93.0", "83.0"), texts(root(kpi), R.id.tv_score));

        tap(kpi, "陈静");
        Activity assess = next();
        await("her assessment", () -> shows(assess, "修复缺陷42个。"));
        // Opened from the ranking, the assessment can be read but has no submit button.
        assertFalse(shows(assess, "提交"));
    }

    /**
     * Works on any view root, such as the popup's content, rather than an activity. It climbs from
     * the matching text to the nearest clickable ancestor and clicks it.
     */
    private void tapIn(View root, String text) {
        View v = text(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        click(v);
    }
}
