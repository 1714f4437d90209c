/*
 * These tests cover the application form opened from the work screen by user 13800000005, using
 * helpers inherited from `WorkTest`. A successful submit is checked in the store's newest apply
 * entry: its content, approvers in the chosen order, visible users and image data. The listed item
 * shows who approves next, and a new form starts with the same approvers. Missing content or
 * approvers is refused with a toast. Removing an approver keeps it out of what is sent. A server
 * refusal leaves the form open, stores nothing and is not remembered by the next form.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateApplyActivity;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import stubserver.Store;

public class ApplyTest extends WorkTest {

    @Test
    public void makeApplication() throws Exception {
        openWork("13800000005");
        CreateApplyActivity create = create(R.id.tv_apply);
        type(create, R.id.et_remarks, "申请一台测试用手机");
        chooseApprovers(create, "刘洋", "张伟");
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "王强");
        addPhoto(create);
        submit(create);
        awaitToast("提交成功");

        Store.Work w = newest("apply");
        assertEquals("申请一台测试用手机", w.content);
        assertEquals(Arrays.asList("刘洋", "张伟"), names(w.approvers));
        // 王强 was chosen for the visible range, and the store holds him as user id 3.
        assertEquals(Collections.singletonList(3), w.visibles);
        assertFalse(w.imagesData.isEmpty());

        View page = tab(6);
        await("application listed", () -> texts(page, R.id.tv_content).contains("申请一台测试用手机"));
        // The listed application names the first approver, 刘洋, as the one to approve next.
        assertEquals(Collections.singletonList("已提交，待刘洋审批"), texts(page, R.id.tv_wait));
        tap(page, "申请一台测试用手机");
        Activity detail = next();
        await("application detail", () -> text(root(detail), "申请一台测试用手机") != null);

        CreateApplyActivity again = create(R.id.tv_apply);
        // A new form starts with the approvers of the last successful submit, in the same order.
        await("approvers remembered", () -> approvers(again).equals(Arrays.asList("刘洋", "张伟")));
    }

    @Test
    public void applicationNeedsContentAndApprovers() {
        openWork("13800000005");
        CreateApplyActivity create = create(R.id.tv_apply);
        // Content is checked before approvers: with neither given, the content message comes
        // first, and once content is typed the approver message follows.
        refused(create, "apply", "请输入申请内容");
        type(create, R.id.et_remarks, "申请");
        refused(create, "apply", "请选择审批人");
    }

    @Test
    public void removedApproverIsNotSentAndRefusedSubmitIsNotRemembered() {
        openWork("13800000005");
        CreateApplyActivity create = create(R.id.tv_apply);
        type(create, R.id.et_remarks, "申请外接显示器");
        chooseApprovers(create, "刘洋", "李娜", "张伟");
        await("approvers shown", () -> approvers(create).size() == 3);
        // The delete mark on 李娜 takes her out.
        click(((GridView) create.findViewById(R.id.gv_approve_person)).getChildAt(1).findViewById(R.id.iv_del));
        await("李娜 removed", () -> approvers(create).equals(Arrays.asList("刘洋", "张伟")));
        // The server refuses the next addApply call with code 1002 and this message, which the app
        // shows as its toast.
        server.failNext("addApply", 1002, "审批流程已停用");
        submit(create);
        awaitToast("审批流程已停用");
        assertEquals(0, count("apply"));
        assertEquals(false, create.isFinishing());
        CreateApplyActivity other = create(R.id.tv_apply);
        GridView grid = other.findViewById(R.id.gv_approve_person);
        await("approver grid drawn", () -> grid.getChildCount() > 0);
        // A form opened after the refused submit starts with no approvers, so only successful
        // submits are remembered.
        assertEquals(Collections.emptyList(), approvers(other));

        // Resubmitting the first form, which is still open, succeeds and sends just the two
        // remaining approvers.
        submit(create);
        awaitToast("提交成功");
        assertEquals(Arrays.asList("刘洋", "张伟"), names(newest("apply").approvers));
    }
}
