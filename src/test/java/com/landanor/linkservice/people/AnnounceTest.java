/*
 * Tests the announcement list and a single announcement, the read mark on the home screen, and a
 * failed load and an empty list. `read` opens a title from the home screen and closes both screens
 * it opened, so the next step starts from the home screen again. The store's read entries and its
 * notices list are checked or changed under the store's lock.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.Arrays;
import org.junit.Test;

/** The announcements, one announcement, and what is read. */
public class AnnounceTest extends PeopleTest {

    private Activity read(MainActivity main, String title) {
        // Returns the announcement screen after finishing it, so callers only use it for what it
        // loaded.
        click(main.findViewById(R.id.cl_announcement));
        Activity list = next();
        await("announcements", () -> shows(list, title));
        tap(list, title);
        Activity one = next();
        await("announcement", () -> one.findViewById(R.id.tv_announce_content).isShown());
        // Finishing the list and the announcement returns the home screen to the top, where the
        // unread mark is checked.
        list.finish();
        one.finish();
        return one;
    }

    private boolean unread(MainActivity main) {
        return main.findViewById(R.id.iv_announcement_indicator).isShown();
    }

    @Test
    public void readAnnouncements() {
        MainActivity main = main("13800000003", R.id.tv_homepage);
        await("unread mark", () -> unread(main));
        click(main.findViewById(R.id.cl_announcement));
        Activity list = next();
        await("announcements", () -> shows(list, "端午节放假通知"));
        // The newest announcement comes first, as the two dates show.
        assertEquals(Arrays.asList("关于启用新版考勤制度的通知", "端午节放假通知"), texts(root(list), R.id.tv_announce_title));
        assertEquals(Arrays.asList("2024-06-20 14:30", "2024-06-03 09:00"), texts(root(list), R.id.tv_announce_date));

        tap(list, "端午节放假通知");
        Activity one = next();
        await("announcement", () -> shows(one, "6月10日（周一）放假一天，请各部门做好工作安排。"));
        assertEquals(Arrays.asList("端午节放假通知"), texts(root(one), R.id.tv_announce_title));
        // Opening an announcement records its read entry on the server.
        assertTrue(server.store().reads.contains("notice:1:3"));
        list.finish();
        one.finish();

        // One is still unread; once both are read the mark goes.
        backTo(main);
        await("still unread", () -> unread(main));
        read(main, "关于启用新版考勤制度的通知");
        backTo(main);
        await("all read", () -> !unread(main));
    }

    @Test
    public void noAnnouncementsAndAFailedOne() {
        synchronized (server.store()) {
            // Removing this store entry leaves only the 端午节 notice, so the list still has a row to
            // tap.
            server.store().notices.remove(1);
        }
        MainActivity main = main("13800000003", R.id.tv_homepage);
        click(main.findViewById(R.id.cl_announcement));
        Activity list = next();
        await("announcement", () -> shows(list, "端午节放假通知"));
        // Only the next findOneNotice request fails with 500; the screen shows its error view and
        // a toast with the status code.
        server.failNextHttp("findOneNotice", 500);
        tap(list, "端午节放假通知");
        Activity one = next();
        await("error", () -> one.findViewById(R.id.net_error).isShown());
        assertEquals("服务器异常，请稍后再试(500)", toast());

        synchronized (server.store()) {
            // With no notices, opening the list again shows the empty hint with its tap-to-refresh
            // text.
            server.store().notices.clear();
        }
        one.finish();
        list.finish();
        click(main.findViewById(R.id.cl_announcement));
        Activity empty = next();
        await("empty", () -> shows(empty, "暂无数据，点击刷新"));
    }
}
