/*
 * Seeds two field-visit drafts for user 3 straight into the local database, opens them from the
 * Mine tab and checks each way a draft leaves or stays. The four paths are: opening a draft and
 * submitting it, resending one from its row, a resend the server refuses, and a swipe followed by
 * a confirmed delete. Each test starts with drafts(), which places the device, logs in, writes the
 * rows and stores the main screen that later badge checks read. Server effects are read through
 * visits(), and local rows through kept(), newest first.
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.pojo.db.FieldworkDb;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import stubserver.Store;

/** The field visit drafts, from Mine: list, open and resubmit, swipe to delete. */
public class DraftTest extends LocatedTest {
    /**
     * The label definition stored on both drafts: label 2 with detail keys KEY1 and KEY2. The
     * labelData written by draft() repeats these keys with their contents, so the reopened visit
     * can rebuild both the label and its fields.
     */
    private static final String LABEL = "{\"labelId\":2,\"labelName\":\"市场调研\",\"labelType\":\"COMMON\",\"labelSourceType\":\"CUSTOM\","
            + "\"labelDetails\":[{\"labelId\":2,\"labelKey\":\"KEY1\",\"labelDetailName\":\"调研对象\",\"operateVisible\":true,\"discoveryVisible\":true},"
            + "{\"labelId\":2,\"labelKey\":\"KEY2\",\"labelDetailName\":\"调研内容\",\"operateVisible\":true,\"discoveryVisible\":true}]}";

    /**
     * Set by drafts() and read after the list screen has acted, so the Mine badge can be checked
     * going from 2 to 1 or hidden.
     */
    private MainActivity main;

    /** Two drafts kept on this device, the newer one about tea farmers, then Mine and its drafts. */
    private Activity drafts() {
        placeAt(30.2468, 120.1245, "杭州市", "杭州市西湖区龙井路1号");
        login("13800000003");
        // The drafts are two hours and one hour old, so the tea-farmer draft is newer. Because the
        // list shows newest first, row 0 is that draft and row 1 is the one noted 下周复访.
        long now = System.currentTimeMillis();
        draft(now - 7_200_000L, "杭州市上城区解放路18号", 30.2592, 120.1720, "明远贸易", "采购意向", "下周复访");
        draft(now - 3_600_000L, "杭州市西湖区龙井路1号", 30.2468, 120.1245, "龙井茶农", "春茶收购价", "补拍门头");
        main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_mine));
        // The badge counts the stored drafts, which carry userId 3, the same id that visits()
        // filters on.
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_draft_num)).getText().toString());
        click(main.findViewById(R.id.cl_draft));
        Activity list = next();
        // Rows are bound after the screen starts, so their count is waited for rather than
        // asserted at once.
        until("the drafts", () -> rows(list).getChildCount() == 2);
        return list;
    }

    /**
     * Writes one draft row: who and what fill KEY1 and KEY2 in that order. save() must succeed
     * here, so a bad row stops the test at once rather than surfacing later as a missing draft.
     */
    private static void draft(long time, String location, double lat, double lng, String who, String what, String note) {
        FieldworkDb d = new FieldworkDb();
        d.setUserId(3);
        d.setDraftTime(time);
        d.setLocation(location);
        d.setLatitude(lat);
        d.setLongitude(lng);
        d.setFieldworkLabel(LABEL);
        d.setLabelData("[{\"labelId\":2,\"labelKey\":\"KEY1\",\"labelDetailName\":\"调研对象\",\"labelDetailContent\":\"" + who
                + "\",\"operateVisible\":true,\"discoveryVisible\":true},{\"labelId\":2,\"labelKey\":\"KEY2\",\"labelDetailName\":\"调研内容\","
                + "\"labelDetailContent\":\"" + what + "\",\"operateVisible\":true,\"discoveryVisible\":true}]");
        d.setNote(note);
        assertTrue(d.save());
    }

    private static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.rv_draft);
    }

    private static List<FieldworkDb> kept() {
        // Uses the same user filter as the seeded rows, newest first, so get(0) is the survivor
        // once one draft has gone.
        return DataSupport.where("userId = ?", "3").order("draftTime desc").find(FieldworkDb.class);
    }

    @Test
    public void openOneAndResubmitTheOther() {
        Activity list = drafts();
        // Row 0 is the newer draft, whose location, note, label and field the next four assertions
        // expect.
        click(rows(list).getChildAt(0).findViewById(R.id.cl_item));
        Activity visit = next();
        assertEquals("杭州市西湖区龙井路1号", ((TextView) visit.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("补拍门头", ((EditText) visit.findViewById(R.id.et_remarks)).getText().toString());
        assertEquals("市场调研", ((TextView) visit.findViewById(R.id.ctv_add_tag)).getText().toString());
        assertTrue(shown(visit.findViewById(R.id.ll_specific_tag_info_container), "龙井茶农") != null);
        // Submitting from the reopened draft should post it to the server and remove that draft
        // from the list.
        menu(visit);
        until("the visit on the server", () -> visits().size() == 1);
        assertEquals("补拍门头", visits().get(0).field("note"));
        assertTrue(visits().get(0).field("labelData").contains("春茶收购价"));
        until("the draft to go", () -> rows(list).getChildCount() == 1);
        // Only the older draft is left locally.
        assertEquals("下周复访", kept().get(0).getNote());

        // The row's resend button posts the remaining draft without opening it.
        click(rows(list).getChildAt(0).findViewById(R.id.tv_resend));
        until("the second visit", () -> visits().size() == 2);
        Store.Work resent = visits().get(1);
        assertEquals("杭州市上城区解放路18号", resent.field("location"));
        // The latitude arrives as a string, so it is parsed and compared within 1e-6.
        assertEquals(30.2592, Double.parseDouble(resent.field("latitude")), 1e-6);
        assertEquals("下周复访", resent.field("note"));
        // With both drafts gone, the list shows its empty view and no rows are left in storage.
        until("no drafts", () -> list.findViewById(R.id.data_null).getVisibility() == View.VISIBLE);
        assertEquals(0, kept().size());
        // The Mine badge is hidden rather than showing 0.
        until("the badge to go", () -> main.findViewById(R.id.tv_draft_num).getVisibility() == View.GONE);
    }

    @Test
    public void aRefusedResendKeepsItAndASwipeDeletes() {
        Activity list = drafts();
        // The next add call is refused with code 1004 and this message, which should reach a
        // toast.
        server.failNext("front/fieldwork/add", 1004, "标签不存在");
        // Row 1 is the older draft.
        click(rows(list).getChildAt(1).findViewById(R.id.tv_resend));
        until("the refusal", () -> "标签不存在".equals(toast()));
        // A refusal keeps both drafts locally and leaves nothing on the server.
        assertEquals(2, kept().size());
        assertEquals(0, visits().size());

        // The same row is used for two delete taps: the first is cancelled, the second confirmed.
        View row = rows(list).getChildAt(0);
        swipeLeft(row.findViewById(R.id.swipe));
        click(row.findViewById(R.id.fl_del));
        // Cancelling the dialog deletes nothing.
        confirm(list, R.id.tv_cancel);
        assertEquals(2, kept().size());
        click(row.findViewById(R.id.fl_del));
        confirm(list, R.id.tv_sure);
        until("the deleted row", () -> rows(list).getChildCount() == 1);
        assertEquals(1, kept().size());
        assertEquals("下周复访", kept().get(0).getNote());
        // The main screen's badge now counts the one remaining draft.
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_draft_num)).getText().toString());
    }

    private void confirm(Activity list, int button) {
        // The dialog is found by its tag "delete", and its message is checked before the given
        // button is tapped.
        Fragment ask = ((AppCompatActivity) list).getSupportFragmentManager().findFragmentByTag("delete");
        assertEquals("确定删除？", ((TextView) ask.getView().findViewById(R.id.tv_content_message)).getText().toString());
        click(ask.getView().findViewById(button));
    }

    /**
     * Drags left from 10 px inside the right edge in five moves of one eighth of the width, 16 ms
     * apart. For a 400 px row that runs from 390 to 140. later(500) then follows, before the
     * delete button is tapped.
     */
    private void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float from = row.getWidth() - 10f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, from - i * row.getWidth() / 8f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, from - 5 * row.getWidth() / 8f, y, 0));
        later(500);
    }
}
