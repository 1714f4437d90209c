/*
 * Places the device through LocatedTest and clocks in and out on the attendance screens, checking
 * the stub server's sign records and the screens. One test inserts a far point ahead of the seeded
 * one and expects the record to use point 1, so the point is chosen by distance and not by list
 * order. The other tests check that an out-of-range device gets a toast instead of the sign
 * screen, and that a second sign-in on the same day is refused while the earlier record stays
 * unchanged.
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import stubserver.Store;

/** Clocking in and out at the nearest attendance point. */
public class AttendanceTest extends LocatedTest {

    /**
     * Reads a view's text straight from the activity.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** From the home page to the attendance screen, once it knows where the device is. */
    private Activity openAttendance(MainActivity main) {
        click(main.findViewById(R.id.tv_attendance));
        Activity attendance = next();
        // The screen is only ready once both the distance line and the place line have text.
        until("the distance", () -> !text(attendance, R.id.tv_located_offset).isEmpty()
                && !text(attendance, R.id.tv_located_place).isEmpty());
        return attendance;
    }

    private Store.Sign sign(int userId) {
        synchronized (server.store()) {
            // First sign record of the user under the store's lock, or null when there is none.
            for (Store.Sign g : server.store().signs) if (g.userId == userId) return g;
        }
        return null;
    }

    /**
     * Today's date at the given hour with all smaller fields at zero; today(9) is 09:00 today.
     */
    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void clockInAndOutAtTheNearestPoint() throws Exception {
        synchronized (server.store()) {
            // A second point, far away and listed first.
            JsonObject far = new JsonObject();
            far.addProperty("settingsId", 2);
            far.addProperty("companyId", 1);
            far.addProperty("settingsName", "上海分部");
            far.addProperty("signLatitude", 31.2304);
            far.addProperty("signLongitude", 121.4737);
            far.addProperty("signLocation", "上海市黄浦区人民大道200号");
            far.addProperty("errorRange", 300);
            far.addProperty("attendanceObjType", "COMPANY");
            far.addProperty("workStart", "09:00");
            far.addProperty("workEnd", "18:00");
            // Index 0 puts the far point first in the list.
            server.store().attendanceSettings.add(0, far);
        }
        placeAt(30.2745, 120.1556, "杭州市", "浙江省杭州市西湖区文三路100号");
        login("13800000003");
        MainActivity main = start(MainActivity.class);
        Activity attendance = openAttendance(main);
        // The place shown here differs from the device address given to placeAt, while the sign
        // record below keeps the device's own address.
        assertEquals("浙江省杭州市西湖区文三路90号", text(attendance, R.id.tv_located_place));
        assertEquals("已进入考勤范围", text(attendance, R.id.tv_located_offset));

        click(attendance.findViewById(R.id.iv_fingerprint));
        Activity signing = next();
        click(signing.findViewById(R.id.tv_sign_in));
        // The sign-in has been answered once its overlay is no longer visible and the user has a
        // record.
        until("the sign-in's reply", () -> signing.findViewById(R.id.iv_sign_in_overlay).getVisibility() != View.VISIBLE && sign(3) != null);
        click(signing.findViewById(R.id.tv_sign_out));
        until("the sign-out", () -> sign(3).signoutTime > 0);
        Store.Sign g = sign(3);
        // Point 1 was used although the far point was listed first.
        assertEquals(1, g.settingsId);
        assertEquals("浙江省杭州市西湖区文三路100号", g.inLocation);
        assertEquals(30.2745, g.inLat, 1e-6);

        Activity again = openAttendance(main);
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        until("today's times", () -> text(again, R.id.tv_attendance_sign_out).equals("签退 " + hms.format(g.signoutTime)));
        assertEquals("签到 " + hms.format(g.signinTime), text(again, R.id.tv_attendance_sign_in));
        // The expected visibility depends on the wall clock: the sign-in tag shows when sign-in
        // came after 09:00 today, and the sign-out tag when sign-out came before 18:00 today.
        assertEquals(g.signinTime > today(9) ? View.VISIBLE : View.GONE, again.findViewById(R.id.tv_attendance_sign_in_tag).getVisibility());
        assertEquals(g.signoutTime < today(18) ? View.VISIBLE : View.GONE, again.findViewById(R.id.tv_attendance_sign_out_tag).getVisibility());
    }

    @Test
    public void outOfRangeTheSignScreenDoesNotOpen() {
        placeAt(30.2921, 120.1551, "杭州市", "浙江省杭州市西湖区天目山路1号");
        login("13800000003");
        Activity attendance = openAttendance(start(MainActivity.class));
        // Any distance of 1.x km matches, and the shown text is the failure message.
        assertTrue(text(attendance, R.id.tv_located_offset), text(attendance, R.id.tv_located_offset).matches("距离考勤范围1\\.\\d+公里"));

        while (shadowOf(app).getNextStartedActivity() != null) continue;
        click(attendance.findViewById(R.id.iv_fingerprint));
        assertEquals("未进入考勤范围", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSecondSignInTodayIsRefused() {
        Store.Sign earlier = new Store.Sign();
        earlier.userId = 3;
        earlier.settingsId = 1;
        earlier.day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis());
        // The earlier sign-in is today at 00:01.
        earlier.signinTime = today(0) + 60_000;
        synchronized (server.store()) {
            server.store().signs.add(earlier);
        }
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        login("13800000003");
        Activity attendance = openAttendance(start(MainActivity.class));
        click(attendance.findViewById(R.id.iv_fingerprint));
        Activity signing = next();
        click(signing.findViewById(R.id.tv_sign_in));
        until("the refusal", () -> "今日已签到".equals(toast()));
        // The refused sign-in leaves the earlier record's time as it was.
        assertEquals(today(0) + 60_000, earlier.signinTime);
        assertEquals(View.INVISIBLE, signing.findViewById(R.id.iv_sign_in_overlay).getVisibility());
    }
}
