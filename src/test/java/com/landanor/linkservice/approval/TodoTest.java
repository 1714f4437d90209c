/*
 * Seeds loans, tasks, journals and comments through the API client, then checks the counts and
 * descriptions on the to-do screen and on the comment-reminder screen, and the lists they lead to.
 * Data is always added while logged in as its author and the checks are made as LI, so the counts
 * are what is waiting for LI. The first test also approves one loan and expects it to leave the
 * waiting list; the second expects the journal list ordered newest first.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.fragment.JournalFragment;
import com.landanor.linkservice.ui.work.fragment.LoanFragment;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import stubserver.Store;

/** The to-do counts, the items waiting for the user, and the comment reminders. */
public class TodoTest extends FlowTest {

    @Test
    public void todoCountsAndTheLoansWaitingForTheFirstApprover() {
        addMoney("loan", WANG, "备用金", 2, 1);
        // The second loan is kept so the test can check its approver's status once it is approved.
        Store.Work second = addMoney("loan", WANG, "差旅借款", 2, 1);
        addTask(ZHANG, "季度总结", 2);
        Activity hold = todos(home(LI));
        until("the loan row", () -> shown(hold.findViewById(R.id.rl_borrow)));
        assertEquals("2", text(root(hold), R.id.tv_borrow_num));
        assertEquals("王强提交的借款待您审批", text(root(hold), R.id.tv_borrow_desc));
        // The one task added by ZHANG counts as one waiting task.
        assertEquals("1", text(root(hold), R.id.tv_task_num));
        // No leave was seeded, so its row stays hidden.
        assertFalse(shown(hold.findViewById(R.id.rl_leave)));

        click(hold.findViewById(R.id.rl_borrow));
        RecyclerView list = list(next(), LoanFragment.LoanAdapter.class);
        until("both loans", () -> list.getAdapter().getItemCount() == 2);
        View row = row(list, 0);
        // Row 0 is the loan added last, so the list shows the newest first.
        assertEquals("差旅借款", text(row, R.id.tv_content));
        assertTrue(shown(row.findViewById(R.id.ll_execute)));
        click(row.findViewById(R.id.layout_approve));
        // The approval picker is answered with agree; the approver at position 2 of that loan must
        // then read PASS.
        choose("同意");
        until("the pass", () -> approver(second, 2).status.equals("PASS"));
        // An approved loan no longer waits, leaving just the first one.
        until("one loan left", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("备用金", text(row(list, 0), R.id.tv_content));
    }

    @Test
    public void commentRemindersListTheItemsWithUnreadComments() {
        Store.Work first = addJournal(LI, "周一拜访"), second = addJournal(LI, "周二拜访");
        comment(ZHANG, "diaryId", first, "我也去");
        comment(ZHANG, "diaryId", second, "好的");
        Store.Work loan = addMoney("loan", WANG, "备用金", 2);
        // Two journal comments plus one loan comment make the total of 3 on the to-do screen.
        comment(WANG, "loanId", loan, "麻烦尽快");

        Activity hold = todos(home(LI));
        until("the reminder row", () -> shown(hold.findViewById(R.id.rl_message)));
        assertEquals("3", text(root(hold), R.id.tv_message_num));

        click(hold.findViewById(R.id.rl_message));
        Activity messages = next();
        until("the journal row", () -> shown(messages.findViewById(R.id.rl_journal)));
        assertEquals("2", text(root(messages), R.id.tv_journal_num));
        // The description joins the commenter's name and the newest comment with a full-width
        // colon.
        assertEquals("张伟：好的", text(root(messages), R.id.tv_journal_desc));
        assertEquals("1", text(root(messages), R.id.tv_borrow_num));
        // No task was commented on, so the task row stays hidden.
        assertFalse(shown(messages.findViewById(R.id.rl_task)));

        click(messages.findViewById(R.id.rl_journal));
        RecyclerView list = list(next(), JournalFragment.JournalAdapter.class);
        until("both journals", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("周二拜访", text(row(list, 0), R.id.tv_content));
        // The journal added second comes first.
        assertEquals("周一拜访", text(row(list, 1), R.id.tv_content));
    }

    /**
     * Opens the to-do screen from the home page and returns it.
     */
    private Activity todos(MainActivity main) {
        click(main.findViewById(R.id.tv_todo));
        return next();
    }

    private Store.Work addJournal(String author, String content) {
        login(author);
        // The diary is posted as multipart parts while logged in as its author; the newest diary
        // in the store is then taken as the one just made.
        AppClient.INSTANCE.getApiStore().addDiary(part("diaryType", "DAILY"), part("content", content)).blockingGet();
        return latest("diary");
    }

    private void comment(String phone, String idKey, Store.Work w, String text) {
        login(phone);
        Map<String, Object> params = new HashMap<>();
        params.put(idKey, w.id);
        params.put("comment", text);
        // idKey names the request field for the item's id; diaries use the diary comment call and
        // any other type the loan comment call.
        if (w.type.equals("diary")) AppClient.INSTANCE.getApiStore().addDiaryComment(params).blockingGet();
        else AppClient.INSTANCE.getApiStore().addLoanComment(params).blockingGet();
    }
}
