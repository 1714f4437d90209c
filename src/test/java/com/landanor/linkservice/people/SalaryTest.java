/*
 * These tests cover the salary screens for user 3, 13800000003, opened from the home tab. They
 * check the newest slip's amounts and items, the history list reached through the title-bar menu,
 * and one older slip opened from it. The test that uses `slipId` also checks that each slip opened
 * is recorded in the store's `reads`, keyed by slip id and user id. Closing the deepest slip must
 * finish all three salary screens but leave the main screen. Removing all of the user's slips
 * gives a zero slip and an empty history.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.google.gson.JsonObject;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.Arrays;
import org.junit.Test;

/** The latest salary slip, the history and one slip of it. */
public class SalaryTest extends PeopleTest {

    /**
     * Finds the salaryId of user 3's slip with this exact title, reading the store under its lock,
     * and fails with the title when there is none.
     */
    private long slipId(String title) {
        synchronized (server.store()) {
            for (JsonObject o : server.store().salaries)
                if (o.get("userId").getAsInt() == 3 && o.get("title").getAsString().equals(title)) return o.get("salaryId").getAsLong();
        }
        throw new AssertionError(title);
    }

    @Test
    public void latestHistoryAndOne() {
        MainActivity main = main("13800000003", R.id.tv_homepage);
        click(main.findViewById(R.id.cl_salary));
        Activity latest = next();
        await("slip", () -> shows(latest, "2024年05月工资条"));
        assertEquals(Arrays.asList("8000.00"), texts(root(latest), R.id.tv_salary_amount));
        // The paid amount is the base plus allowances minus deductions: 8000.00 + 300.00 + 200.00
        // + 150.00 − 840.00 − 84.30 = 7725.70.
        assertEquals(Arrays.asList("7725.70"), texts(root(latest), R.id.tv_payment));
        assertEquals(Arrays.asList("餐补", "交通补贴", "高温补贴", "社会保险", "个人所得税"), texts(root(latest), R.id.tv_salary_item_key));
        assertEquals(Arrays.asList("300.00", "200.00", "150.00", "840.00", "84.30"), texts(root(latest), R.id.tv_salary_item_value));
        // Opening a slip records a read for it in the store, as salary:, the slip id, a colon and
        // user id 3.
        assertTrue(server.store().reads.contains("salary:" + slipId("2024年05月工资条") + ":3"));

        menu(latest);
        Activity history = next();
        await("history", () -> shows(history, "2024年04月工资条"));
        assertEquals(Arrays.asList("2024年05月工资条", "2024年04月工资条"), texts(root(history), R.id.tv_item_salary_title));
        assertEquals(Arrays.asList("2024-06-10 10:00", "2024-05-10 10:00"), texts(root(history), R.id.tv_item_salary_date));

        tap(history, "2024年04月工资条");
        Activity april = next();
        await("april", () -> shows(april, "2024年04月工资条"));
        assertEquals(Arrays.asList("餐补", "交通补贴", "社会保险", "个人所得税"), texts(root(april), R.id.tv_salary_item_key));
        assertEquals(Arrays.asList("7580.20"), texts(root(april), R.id.tv_payment));
        assertTrue(server.store().reads.contains("salary:" + slipId("2024年04月工资条") + ":3"));

        // Closing the slip closes the salary screens under it too.
        click(april.findViewById(R.id.tv_title_bar_close));
        // The close button finishes the slip screen together with the history and latest-slip
        // screens beneath it.
        assertTrue(april.isFinishing() && history.isFinishing() && latest.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void noSlipYet() {
        synchronized (server.store()) {
            // Removes every slip of user 3 under the store's lock before login, so both the
            // latest-slip and history requests find none.
            server.store().salaries.removeIf(o -> o.get("userId").getAsInt() == 3);
        }
        MainActivity main = main("13800000003", R.id.tv_homepage);
        click(main.findViewById(R.id.cl_salary));
        Activity latest = next();
        await("empty slip", () -> texts(root(latest), R.id.tv_salary_amount).equals(Arrays.asList("0.00")));
        // With no slip, the amount shows 0.00 and the mark container is hidden.
        assertFalse(latest.findViewById(R.id.ll_mark_container).isShown());
        menu(latest);
        Activity history = next();
        await("empty history", () -> shows(history, "暂无数据，点击刷新"));
    }
}
