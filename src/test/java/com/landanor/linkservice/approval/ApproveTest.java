/*
 * Seeds approval items through the app's own client, then drives the app as another user in
 * Robolectric and checks both the screen and the stub server's store. Each test has WANG author an
 * item with an ordered approver list, opens the home screen as LI, acts from a list row or a
 * detail screen, and waits with until() because server replies and redraws arrive later.
 * pickNewApprover runs the detail's approve button, the change-approver choice and the contact
 * picker, then hands the picker's result back to the detail.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.contact.ContactActivity;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.fragment.ApplyFragment;
import com.landanor.linkservice.ui.work.fragment.LeaveFragment;
import com.landanor.linkservice.ui.work.fragment.ReimburseFragment;
import org.junit.Test;
import stubserver.Store;

/** Approving, refusing and passing on an approval, from the list and from the detail. */
public class ApproveTest extends FlowTest {

    @Test
    public void firstOfTwoApproversPassesALeaveFromTheList() {
        // approvers(2, 1) gives user 2 approveOrder 1 and user 1 approveOrder 2, so user 2 decides
        // first.
        Store.Work leave = addLeave(WANG, "看病", 2, 1);
        MainActivity main = home(LI);
        RecyclerView list = workTab(main, "请假", LeaveFragment.LeaveAdapter.class);
        View row = row(list, 0);
        assertTrue("李娜 decides first", shown(row.findViewById(R.id.ll_execute)));
        click(row.findViewById(R.id.fl_approve));
        choose("同意");
        // After the first approver passes, the test expects the second to stay WAIT and the item
        // as a whole to stay APPROVING.
        until("李娜's pass", () -> approver(leave, 2).status.equals("PASS"));
        assertEquals("WAIT", approver(leave, 1).status);
        assertEquals("APPROVING", leave.status);
        // The row is looked up again inside the condition, since a refresh can bind position 0 to
        // a different view than the one held in row.
        until("the row without actions", () -> !shown(row(list, 0).findViewById(R.id.ll_execute)));
        assertEquals("已提交，待张伟审批", text(row(list, 0), R.id.tv_wait));
    }

    @Test
    public void approverPassesAReimbursementOnToAnotherInTheDetail() {
        // With "reimburse" the parts are reimburseTitle, reimburseAmount 300, content and
        // approveList, posted through addReimburse; user 2 is again first in order.
        Store.Work claim = addMoney("reimburse", WANG, "出差车费", 2, 4);
        MainActivity main = home(LI);
        click(row(workTab(main, "报销", ReimburseFragment.ReimburseAdapter.class), 0));
        Activity detail = next();
        until("the approve bar", () -> shown(detail.findViewById(R.id.ll_execute)));

        // The test expects a name already on the approver list to be refused with a toast, leaving
        // user 2 in the first slot.
        pickNewApprover(detail, "刘洋");
        until("the refusal", () -> "刘洋已是审批人".equals(toast()));
        assertEquals(2, claim.approvers.get(0).userId);

        pickNewApprover(detail, "陈静");
        // A valid pick replaces the first approver in place: user 5 takes slot 0 with status WAIT
        // and changeTimes counted up to 1.
        until("the new approver", () -> claim.approvers.get(0).userId == 5);
        assertEquals("WAIT", claim.approvers.get(0).status);
        assertEquals(1, claim.approvers.get(0).changeTimes);
        until("the bar gone for 李娜", () -> !shown(detail.findViewById(R.id.ll_execute)));
    }

    @Test
    public void firstApproverRefusesAnApplicationInTheDetail() {
        Store.Work apply = addApply(WANG, "申请购买投影仪", 2, 1);
        MainActivity main = home(LI);
        click(row(workTab(main, "申请", ApplyFragment.ApplyAdapter.class), 0));
        Activity detail = next();
        until("the approve bar", () -> shown(detail.findViewById(R.id.ll_execute)));

        // failNext makes only the next approveApply call fail with code 1010, so the first refusal
        // shows that error and leaves the item APPROVING, and the repeated refusal goes through.
        server.failNext("approveApply", 1010, "审批失败");
        click(detail.findViewById(R.id.fl_approve));
        choose("不同意");
        until("the error", () -> "审批失败".equals(toast()));
        assertEquals("APPROVING", apply.status);

        click(detail.findViewById(R.id.fl_approve));
        choose("不同意");
        until("the refusal", () -> apply.status.equals("REFUSED"));
        assertEquals("REFUSED", approver(apply, 2).status);
        // After a refusal by the first approver, the test expects the second approver's own status
        // to read APPROVING, not REFUSED.
        assertEquals("APPROVING", approver(apply, 1).status);
        until("the refused detail", () -> !shown(detail.findViewById(R.id.ll_execute)));
        until("the refused status", () -> shows(root(detail), "不同意"));
    }

    /**
     * Swaps the current approver for the named contact through the picker screen.
     */
    private void pickNewApprover(Activity detail, String name) {
        click(detail.findViewById(R.id.fl_approve));
        choose("更换审批人");
        ContactActivity picker = next();
        tap(picker, name);
        click(picker.findViewById(R.id.tv_enter));
        // Must come after the tv_enter tap, since it reads the result code and intent the picker
        // set and delivers them to the detail.
        returnResult(detail, picker);
    }
}
