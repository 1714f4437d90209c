/*
 * Tests the Work tab's search screen. One test seeds loans from several users, some passed by
 * their approver through the API, plus a journal. As one user it filters by followed colleagues
 * plus a picked one, the loan category with the agreed status, and today's date. It expects only
 * the two passed loans of one colleague, newest first. Reopening keeps the filter, and reset with
 * confirm hides the results and shows the tabs again. The other tests check date order and that
 * search results page in tens. Screen results are passed back to main by hand through giveBack.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.app.AuthManager;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class WorkSearchTest extends WorkTest {

    /** Sends a loan as this user to one approver, who passes it when pass is set. */
    private void loan(String phone, String content, int approver, String approverPhone, boolean pass) {
        // seed posts as the logged-in user, so the sender logs in first.
        login(phone);
        seed("loan", "loanTitle", "借款", "loanAmount", "500", "content", content,
                "approveList", "[{\"userId\":" + approver + ",\"approveOrder\":1}]");
        // A loan that is not passed stays waiting for its approver.
        if (!pass) return;
        login(approverPhone);
        Map<String, Object> params = new HashMap<>();
        // The loan just seeded is the newest in the store, so its id is the one approved.
        params.put("loanId", newest("loan").id);
        params.put("approveStatus", "PASS");
        // blockingGet waits for the reply, so the approval is stored before the next step.
        AppClient.INSTANCE.getApiStore().approveLoan(params).blockingGet();
    }

    /** The Work tab's search screen. */
    private Activity openSearch() {
        // main must already be started, by openWork or start, before the search icon is tapped.
        click(main.findViewById(R.id.iv_search));
        return next();
    }

    private void pickDates(Activity search, Calendar start, Calendar end) {
        click(search.findViewById(R.id.tv_start_date));
        pickTime(start);
        click(search.findViewById(R.id.tv_end_date));
        pickTime(end);
    }

    @Test
    public void searchPeopleTypeStatusAndDates() {
        // This loan is never passed, so the agreed-status filter drops it even though its sender
        // is picked later.
        loan("13800000003", "王强的借款", 4, "13800000004", false);
        loan("13800000005", "陈静的借款", 4, "13800000004", true);
        loan("13800000005", "陈静的第二笔借款", 4, "13800000004", true);
        // This loan is sent by the searching user to another approver, so the people filter leaves
        // it out.
        loan("13800000004", "刘洋的借款", 1, "13800000001", true);
        login("13800000005");
        // The same colleague's journal is dropped by the loan category.
        seed("diary", "diaryType", "DAILY", "content", "陈静的日志");
        login("13800000004");
        main = start(MainActivity.class);
        // The follow switch fills from AuthManager's followed users, so the test waits until they
        // have loaded.
        await("followed colleagues loaded", () -> !AuthManager.INSTANCE.getAttentionUsers(app).isEmpty());
        click(main.findViewById(R.id.tv_work));
        later(50);
        Activity search = openSearch();
        click(search.findViewById(R.id.switch_attention));
        // The follow switch adds one colleague, and picking one more makes two.
        assertEquals("1位同事", ((TextView) search.findViewById(R.id.tv_search_username)).getText().toString());
        click(search.findViewById(R.id.tv_search_username));
        pickContacts(search, "王强");
        assertEquals("2位同事", ((TextView) search.findViewById(R.id.tv_search_username)).getText().toString());
        click(search.findViewById(R.id.tv_choose_category));
        await("categories", () -> text(search.findViewById(R.id.rv_left), "借款") != null);
        tap(search.findViewById(R.id.rv_left), "借款");
        await("statuses", () -> text(search.findViewById(R.id.rv_right), "同意") != null);
        tap(search.findViewById(R.id.rv_right), "同意");
        assertEquals("借款-同意", ((TextView) search.findViewById(R.id.tv_choose_category)).getText().toString());
        Calendar today = Calendar.getInstance();
        // The same day is used for both ends of the date range.
        pickDates(search, today, today);
        click(search.findViewById(R.id.tv_search_submit));
        // The search screen's result is handed to main the way the system would deliver it.
        giveBack(main, search);

        View results = main.findViewById(R.id.fl_search_container);
        // Newest first: the colleague's second loan, then the first.
        await("results", () -> texts(results, R.id.tv_content).equals(Arrays.asList("陈静的第二笔借款", "陈静的借款")));
        tap(results, "陈静的借款");
        Activity detail = next();
        await("result's detail", () -> text(root(detail), "陈静的借款") != null);

        // The search screen opens again with the filter; reset and confirm bring the tabs back.
        Activity again = openSearch();
        assertEquals("2位同事", ((TextView) again.findViewById(R.id.tv_search_username)).getText().toString());
        assertEquals("借款-同意", ((TextView) again.findViewById(R.id.tv_choose_category)).getText().toString());
        click(again.findViewById(R.id.tv_search_reset));
        click(again.findViewById(R.id.tv_search_submit));
        giveBack(main, again);
        // After reset and confirm, the results container is hidden and the tab pager is visible
        // again.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_vp).getVisibility());
    }

    @Test
    public void datesMustBeInOrder() {
        openWork("13800000004");
        Activity search = openSearch();
        Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        click(search.findViewById(R.id.tv_start_date));
        pickTime(today);
        click(search.findViewById(R.id.tv_search_submit));
        // With only a start date set, submit asks for an end date.
        assertEquals("请选择结束时间", toast());
        click(search.findViewById(R.id.tv_end_date));
        pickTime(yesterday);
        click(search.findViewById(R.id.tv_search_submit));
        // An end date a day before the start is rejected at submit.
        assertEquals("开始时间不能大于结束时间", toast());
        // The screen stays open after both failed checks.
        assertEquals(false, search.isFinishing());
    }

    @Test
    public void moreResultsLoadAtTheEnd() {
        login("13800000003");
        // These are the same eleven journals as in the list test, so the results should page the
        // same way.
        for (int i = 1; i <= 11; i++) seed("diary", "diaryType", "DAILY", "content", "日志" + i);
        openWork("13800000003");
        Activity search = openSearch();
        click(search.findViewById(R.id.tv_choose_category));
        await("categories", () -> text(search.findViewById(R.id.rv_left), "日志") != null);
        tap(search.findViewById(R.id.rv_left), "日志");
        // A category with no status picked shows just its name.
        assertEquals("日志", ((TextView) search.findViewById(R.id.tv_choose_category)).getText().toString());
        click(search.findViewById(R.id.tv_search_submit));
        giveBack(main, search);

        View results = main.findViewById(R.id.fl_search_container);
        RecyclerView list = results.findViewById(R.id.content_view);
        await("first page", () -> texts(results, R.id.tv_content).contains("日志11"));
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        // The second page brings the count to twelve, as on the journals tab.
        await("second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollBy(0, 100000);
        await("the oldest journal", () -> texts(results, R.id.tv_content).contains("拜访明远贸易，确认下季度采购意向。"));
    }
}
