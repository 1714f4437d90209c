/*
 * Checks the Work tab lists against seeded items. Journals come ten at a time, more load on
 * scrolling to the end, a pull down brings a newly seeded journal to the top with one page again,
 * and each other tab shows its item. The second test makes the first loan list call fail, waits
 * for the error view and retries by tapping it. seed posts through the app's own client as the
 * logged-in user, so login comes before seeding.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import org.junit.Test;

public class WorkListTest extends WorkTest {
    /**
     * One approver, user 2, first in order, sent as JSON text in the approveList form field.
     */
    private static final String APPROVERS = "[{\"userId\":2,\"approveOrder\":1}]";

    @Test
    public void browseTabs() {
        login("13800000003");
        // Eleven journals give a first page of ten; the second page reaching twelve means the
        // store also held one journal beforehand.
        for (int i = 1; i <= 11; i++) seed("diary", "diaryType", "DAILY", "content", "日志" + i);
        seed("task", "taskTitle", "核对库存", "content", "仓库盘点", "executors", "5");
        seed("loan", "loanTitle", "备用金", "loanAmount", "300", "content", "借款说明", "approveList", APPROVERS);
        seed("reimburse", "reimburseTitle", "打车费", "reimburseAmount", "86", "content", "报销说明", "approveList", APPROVERS);
        // Leave times are seeded as formatted text here, not as milliseconds.
        seed("leave", "leaveType", "ANNUAL", "startTime", "2030-03-04 09:00", "endTime", "2030-03-05 18:00", "totalDay", "2",
                "content", "请假说明", "approveList", APPROVERS);
        seed("apply", "content", "申请说明", "approveList", APPROVERS);
        openWork("13800000003");

        View journals = tab(0);
        RecyclerView list = journals.findViewById(R.id.content_view);
        await("newest journal first", () -> first(journals).equals("日志11"));
        // The first page holds ten rows although eleven were seeded.
        assertEquals(10, list.getAdapter().getItemCount());
        // Load more at the end of the list brings the rest: the last is the seeded journal.
        list.scrollBy(0, 100000);
        await("second page", () -> list.getAdapter().getItemCount() == 12);
        // The second scroll brings the last row into view; collect skips views that are not shown,
        // so its text is found only then.
        list.scrollBy(0, 100000);
        await("last journal", () -> texts(journals, R.id.tv_content).contains("拜访明远贸易，确认下季度采购意向。"));
        // A new journal shows after a pull down, at the top.
        seed("diary", "diaryType", "WEEKLY", "content", "新写的周报");
        // The list is put back at the top so the pull-down gesture refreshes instead of scrolling.
        list.scrollToPosition(0);
        later(50);
        pullDown(journals.findViewById(R.id.refresh_view));
        await("refreshed", () -> first(journals).equals("新写的周报"));
        // The refresh replaces the list with a fresh first page of ten.
        assertEquals(10, list.getAdapter().getItemCount());

        shows(tab(1), R.id.tv_task_content_title, "核对库存");
        shows(tab(2), R.id.tv_content, "借款说明");
        shows(tab(3), R.id.tv_content, "报销说明");
        // Nothing is seeded for tab 4; the text it shows is an item the store already holds.
        shows(tab(4), R.id.tv_content, "洽谈采购合同");
        shows(tab(5), R.id.tv_content, "请假说明");
        shows(tab(6), R.id.tv_content, "申请说明");
    }

    @Test
    public void listFailsThenRetries() {
        openWork("13800000003");
        // Only the next findLoanList call fails with HTTP 500, so the later retry goes through.
        server.failNextHttp("findLoanList", 500);
        View loans = tab(2);
        await("error shown", () -> loans.findViewById(R.id.net_error).isShown());
        // seed posts as the logged-in user, so a login comes before it.
        login("13800000003");
        seed("loan", "loanTitle", "备用金", "loanAmount", "300", "content", "借款说明", "approveList", APPROVERS);
        click(loans.findViewById(R.id.net_error));
        await("loaded on retry", () -> texts(loans, R.id.tv_content).contains("借款说明"));
    }

    private static String first(View page) {
        java.util.List<String> shown = texts(page, R.id.tv_content);
        // An empty string when nothing is shown keeps the awaited equals from failing on an empty
        // list.
        return shown.isEmpty() ? "" : shown.get(0);
    }

    /** A finger pulls the list down far and lets go. */
    void pullDown(View layout) {
        // The gesture presses at y 10, moves every 20 px from 30 to 390, and lifts at 400 after
        // 500 ms. Event times grow with y so the moves read as a drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        later(50);
    }
}
