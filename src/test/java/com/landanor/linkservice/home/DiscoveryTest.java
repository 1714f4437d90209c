/*
 * Shows colleagues' field visits on the discovery map and list: a recent visit is seeded beside an
 * older one, then discovery() logs in, places the device and opens the tab with both visits shown.
 * The tests tap a marker and check its info window, the highlighted row and the navigation intent,
 * filter by followed colleagues, label and a date range, and load a second page whose marker must
 * bring its own row into view. Picker wheels are set by content description through set(), which
 * searches the dialog's view tree.
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.DiscoveryFragment;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.detail.FieldworkDetailActivity;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.Store;

/** Colleagues' field visits on the discovery map, its filter, navigation help and a visit's detail. */
public class DiscoveryTest extends LocatedTest {
    /**
     * Id of the visit seeded two days ago, used to tell it apart from the older one.
     */
    private int recentId;

    /** Besides the seed's visit of June 2024, 王强 did market research two days ago. */
    @Before
    public void seedARecentVisit() {
        Calendar two = Calendar.getInstance();
        two.add(Calendar.DAY_OF_MONTH, -2);
        Store.Work w = new Store.Work();
        w.type = "fieldwork";
        w.userId = 3;
        w.id = recentId = 950;
        w.createTime = w.updateTime = two.getTimeInMillis();
        w.content = "";
        // Fields are stored as strings; the label data holds one entry marked visible in both the
        // operate and discovery views.
        w.fields.put("labelId", "2");
        w.fields.put("labelType", "COMMON");
        w.fields.put("labelData", "[{\"labelKey\":\"KEY1\",\"labelDetailName\":\"调研对象\",\"labelDetailContent\":\"龙井茶农\","
                + "\"operateVisible\":true,\"discoveryVisible\":true}]");
        w.fields.put("location", "杭州市西湖区龙井路1号");
        w.fields.put("latitude", "30.2468");
        w.fields.put("longitude", "120.1245");
        w.fields.put("note", "春茶收购价");
        w.fields.put("fieldworkTime", String.valueOf(two.getTimeInMillis()));
        synchronized (server.store()) {
            server.store().works.add(w);
        }
    }

    /**
     * Home activity started by discovery() and used by the tests for the map, filter and
     * fragments.
     */
    private MainActivity main;

    private RecyclerView discovery() {
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        login("13800000002");
        main = start(MainActivity.class);
        // The followed colleagues have to be shown before the discovery tab is opened.
        until("the followed colleagues", () -> shown(main.findViewById(R.id.rv_attention_employee), "王强") != null);
        click(main.findViewById(R.id.tv_discovery));
        RecyclerView list = main.findViewById(R.id.content_view);
        // Two children are the seeded older visit and the recent one.
        until("the visits", () -> list.getChildCount() == 2);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void visitsOnTheMapWithNavigationAndDetail() {
        RecyclerView list = discovery();
        assertEquals(Arrays.asList("王强", "王强"), texts(list, R.id.tv_username));
        // The recent visit comes first, ahead of the older one.
        assertEquals(Arrays.asList("市场调研", "拜访客户"), texts(list, R.id.tv_tag));
        // The content joins the label's name and content with a full-width colon, then the note on
        // a new line.
        assertEquals("调研对象：龙井茶农\n春茶收购价", text(list.getChildAt(0), R.id.tv_content));
        assertEquals("杭州市上城区解放路18号", text(list.getChildAt(1), R.id.tv_location));

        // A tap on the older visit's marker opens its window and picks out its row.
        MapView map = main.findViewById(R.id.amap_view);
        // The older visit's coordinates are turned into a screen point so the marker can be
        // tapped.
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(30.2592, 120.1720));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        // A down and an up 50 ms apart, 5 px above the projected point, make the tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        later(500);
        View window = shown(map, "客户名称：杭州明远贸易有限公司\n");
        assertNotNull(window);
        // The picked row gets the 0xFFF5F6F7 background while the other row stays white.
        assertEquals(0xFFF5F6F7, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // Its navigation hands the route to a map app.
        click(((View) window.getParent()).findViewById(R.id.iv_infowindow_navi));
        DiscoveryFragment fragment = (DiscoveryFragment) main.getSupportFragmentManager().findFragmentByTag(DiscoveryFragment.Companion.getTAG());
        Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag("com.landanor.linkservice.ui.discovery.NaviHelpFragment");
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        click(sheet.getView().findViewById(R.id.baidu));
        Intent route = shadowOf(app).getNextStartedActivity();
        // The route's origin is the device location given to placeAt, in gcj02 coordinates.
        assertTrue(route.getDataString(), route.getDataString().startsWith("baidumap://map/direction?coord_type=gcj02&origin=latlng:30.2741,120.1551"));
        // The destination is the marker's point; 120.1720 appears as 120.172 because a double
        // prints without trailing zeros.
        assertTrue(route.getDataString(), route.getDataString().contains("destination=latlng:30.2592,120.172|"));

        click(list.getChildAt(1).findViewById(R.id.fl_fake_clickable_view));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(FieldworkDetailActivity.class.getName(), detail.getComponent().getClassName());
        synchronized (server.store()) {
            Store.Work older = server.store().works.stream().filter(w -> w.type.equals("fieldwork") && w.id != recentId).findFirst().get();
            // The detail is opened with the id of the visit that isn't recentId.
            assertEquals(older.id, detail.getIntExtra("fieldworkId", 0));
        }
    }

    @Test
    public void filterByFollowedLabelAndDates() {
        RecyclerView list = discovery();
        click(main.findViewById(R.id.iv_filter));
        Activity filter = next();

        click(filter.findViewById(R.id.switch_attention));
        // Turning on the followed switch gives a count of one colleague.
        assertEquals("1位同事", ((TextView) filter.findViewById(R.id.tv_search_username)).getText().toString());
        click(filter.findViewById(R.id.tv_search_tag));
        until("the labels", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Option 0 of the label wheel is the customer-visit label.
        choose("options1", 0);
        assertEquals("拜访客户", ((TextView) filter.findViewById(R.id.tv_search_tag)).getText().toString());
        pickDate(filter, R.id.tv_end_date, 2024, 6, 1);
        pickDate(filter, R.id.tv_start_date, 2024, 6, 30);
        click(filter.findViewById(R.id.tv_search_submit));
        // Start 30 June after end 1 June is refused with a toast.
        assertEquals("开始时间不能大于结束时间", toast());
        pickDate(filter, R.id.tv_end_date, 2024, 6, 30);
        pickDate(filter, R.id.tv_start_date, 2024, 6, 1);
        assertEquals("2024-06-01", ((TextView) filter.findViewById(R.id.tv_start_date)).getText().toString());
        click(filter.findViewById(R.id.tv_search_submit));
        // A valid range closes the filter screen, and its result is handed to the home activity.
        assertTrue(filter.isFinishing());
        deliver(main, filter);

        // Only the older visit matches the label and the June 2024 range.
        until("the filtered visits", () -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("拜访客户"), texts(list, R.id.tv_tag));
    }

    @Test
    public void aMarkerOfTheSecondPagePicksItsOwnRow() {
        // Ten more visits, newer than the seed's: the seed's visit comes on the second page.
        synchronized (server.store()) {
            // Ten visits from 3 to 12 days ago, all older than the recent one and newer than the
            // seed's.
            for (int i = 0; i < 10; i++) {
                Store.Work w = new Store.Work();
                w.type = "fieldwork";
                w.userId = 3;
                w.id = 960 + i;
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, -3 - i);
                w.createTime = w.updateTime = day.getTimeInMillis();
                w.fields.put("labelId", "2");
                w.fields.put("labelData", "[]");
                w.fields.put("location", "杭州市西湖区天目山路" + (i + 1) + "号");
                w.fields.put("latitude", "30.30");
                // Longitudes 0.02 apart keep the ten markers at separate points.
                w.fields.put("longitude", String.valueOf(120.00 + i * 0.02));
                w.fields.put("fieldworkTime", String.valueOf(day.getTimeInMillis()));
                server.store().works.add(w);
            }
        }
        RecyclerView list = discovery();
        // Ten rows make the first page: the recent visit and nine of the ten added ones.
        until("the first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        // Scrolling to the last row loads the rest, 12 in all, with the seed's visit last.
        until("the second page", () -> list.getAdapter().getItemCount() == 12);

        MapView map = main.findViewById(R.id.amap_view);
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(30.2592, 120.1720));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        // Time is advanced 100 ms on each check until the seed's row is on screen.
        until("the list scrolled to its row", () -> {
            later(100);
            return shown(list, "杭州市上城区解放路18号") != null;
        });
        View row = rowWith(list, R.id.tv_location, "杭州市上城区解放路18号");
        assertEquals(0xFFF5F6F7, ((ColorDrawable) row.getBackground()).getColor());
    }

    /**
     * month is the 1-based wheel value, so 6 is June, as the shown 2024-06-01 confirms.
     */
    private void pickDate(Activity filter, int field, int year, int month, int day) {
        click(filter.findViewById(field));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        set(dialog.getWindow().getDecorView(), "year", year);
        set(dialog.getWindow().getDecorView(), "month", month);
        set(dialog.getWindow().getDecorView(), "day", day);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Sets the named wheel of the open picker; "options1" is then confirmed at once. */
    private void choose(String wheel, int value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        set(dialog.getWindow().getDecorView(), wheel, value);
        // Wheels named options are confirmed at once; any other wheel leaves the dialog open.
        if (wheel.startsWith("options")) click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search for a NumberPicker whose content description equals name; the first match
     * is set and the search stops, and false means none was found.
     */
    private static boolean set(View v, String name, int value) {
        if (v instanceof NumberPicker && name.contentEquals(v.getContentDescription())) {
            ((NumberPicker) v).setValue(value);
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (set(((ViewGroup) v).getChildAt(i), name, value)) return true;
        return false;
    }
}
