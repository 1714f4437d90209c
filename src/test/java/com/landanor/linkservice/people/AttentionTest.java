/*
 * Tests the followed-colleague flow for 李娜, who follows 王强 in the seed data. `openFollowed` goes
 * from the home grid to his day screen and waits for its loading dialog to close. The tests then
 * unfollow from the day screen's menu, or toggle the follow switch on his profile. They check the
 * toast and the store's follow set read by `follows`. A failed follow request must leave both the
 * switch and the store unchanged.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.mine.UserStatusActivity;
import com.landanor.linkservice.view.SwitchButton;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import stubserver.Store;

/** Following colleagues, and a followed colleague's day. */
public class AttentionTest extends PeopleTest {

    /** 李娜 follows 王强 from the seed: his cell on the home grid opens his day. */
    private UserStatusActivity openFollowed(MainActivity main) {
        // The grid cell appears only after the followed list has loaded.
        await("followed colleague", () -> homeShows(main, "王强"));
        tap(main, "王强");
        UserStatusActivity status = next();
        // The day screen is treated as loaded once its loading dialog is gone.
        await("day", () -> status.getLoadingDialog() == null);
        assertTrue(shows(status, "销售部-销售专员-王强"));
        return status;
    }

    private Set<Integer> follows(int userId) {
        // Copies the follow set under the store's lock, so the assertion compares a snapshot and
        // later server writes can't change it.
        synchronized (server.store()) {
            return new HashSet<>(server.store().user(userId).follows);
        }
    }

    @Test
    public void followedColleaguesDay() {
        // 王强 signed in five minutes late that day.
        synchronized (server.store()) {
            // A sign-in with a location but no sign-out, on the date that is picked below.
            Store.Sign sign = new Store.Sign();
            sign.userId = 3;
            sign.settingsId = 1;
            sign.day = "2024-06-28";
            // The time is built in the default time zone, like the app's own display, so it reads
            // back as 09:05.
            sign.signinTime = new GregorianCalendar(2024, Calendar.JUNE, 28, 9, 5).getTimeInMillis();
            sign.inLocation = "浙江省杭州市西湖区文三路90号";
            server.store().signs.add(sign);
        }
        UserStatusActivity status = openFollowed(main("13800000002", R.id.tv_homepage));
        click(status.findViewById(R.id.tv_search_date));
        pickDate(2024, 6, 28);
        await("records", () -> shows(status, "外勤"));
        assertEquals("2024-06-28", texts(root(status), R.id.tv_search_date).get(0));
        assertEquals(Arrays.asList("签到"), texts(root(status), R.id.tv_sign_in_or_out));
        // The sign-in label's colour is checked with an exact ARGB value.
        assertEquals(0xfff4384e, text(root(status), "签到").getCurrentTextColor());
        assertEquals(Arrays.asList("09:05", "10:20"), texts(root(status), R.id.tv_date).subList(0, 2));
        assertTrue(shows(status, "浙江省杭州市西湖区文三路90号") && shows(status, "杭州市上城区解放路18号"));
        assertTrue(shows(status, "客户名称：杭州明远贸易有限公司\n洽谈采购合同"));

        ((RecyclerView) status.findViewById(R.id.rv_status)).scrollToPosition(2);
        // Scrolls the timeline to its third item and lets the list lay out before checking for the
        // later record.
        later(50);
        assertTrue(shows(status, "18:10"));
        tap(status, "日志");
        Activity journal = next();
        await("journal", () -> shows(journal, "拜访明远贸易，确认下季度采购意向。"));
    }

    @Test
    public void unfollowFromTheDay() {
        MainActivity main = main("13800000002", R.id.tv_homepage);
        UserStatusActivity status = openFollowed(main);
        menu(status);
        // Confirms the dialog shown under this tag. The day screen then finishes and user 2's
        // follow set is empty.
        confirm(status, "AttentionDialog");
        await("unfollowed", status::isFinishing);
        assertEquals("已取消关注", toast());
        assertEquals(Collections.emptySet(), follows(2));
        // With nobody followed, the home grid shows its empty marker.
        await("grid emptied", () -> main.findViewById(R.id.iv_no_attention).isShown());
    }

    @Test
    public void followSwitchOnProfile() {
        UserStatusActivity status = openFollowed(main("13800000002", R.id.tv_homepage));
        click(status.findViewById(R.id.iv_user_icon));
        Activity profile = next();
        await("profile", () -> shows(profile, "销售专员"));
        SwitchButton follow = profile.findViewById(R.id.switch_attention);
        assertTrue(follow.isOpened());

        click(follow);
        await("unfollowed", () -> !follow.isOpened());
        assertEquals("取消关注成功", toast());
        assertEquals(Collections.emptySet(), follows(2));
        // The colleague's day, still open below, closes with the unfollowing.
        assertTrue(status.isFinishing());

        // Only the next attention/save call fails, with code 1009, which the app shows as
        // "暂无关注权限".
        server.failNext("attention/save", 1009, "无权关注");
        click(follow);
        await("refused", () -> "暂无关注权限".equals(toast()));
        // After the refusal the switch stays off and the store keeps no follow.
        assertFalse(follow.isOpened());
        assertEquals(Collections.emptySet(), follows(2));

        click(follow);
        await("followed", follow::isOpened);
        assertEquals("关注成功", toast());
        // The third tap goes through, and user 2 follows user 3 again.
        assertEquals(Collections.singleton(3), follows(2));
    }
}
