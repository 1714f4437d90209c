/*
 * Exercises the reimbursement create screen the same way as the loan tests. One test fills name,
 * amount, remarks, approvers, a visible colleague and a photo, then checks the stored fields, the
 * reimbursements tab with its waiting line, the detail screen and the remembered approvers. The
 * other shows submit refused, with nothing stored, for a missing name, an empty amount and missing
 * approvers, in that order.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateReimburseActivity;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import stubserver.Store;

public class ReimburseTest extends WorkTest {

    @Test
    public void claimReimbursement() throws Exception {
        openWork("13800000003");
        CreateReimburseActivity create = create(R.id.tv_reimburse);
        type(create, R.id.et_reimburse_reason, "上海差旅费");
        // The amount is kept as the typed text, so 863.2 is stored as 863.2.
        type(create, R.id.et_money, "863.2");
        type(create, R.id.et_remarks, "机票和两晚酒店");
        chooseApprovers(create, "李娜", "张伟");
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "刘洋");
        addPhoto(create);
        submit(create);
        awaitToast("提交成功");

        Store.Work w = newest("reimburse");
        assertEquals("上海差旅费", w.field("reimburseTitle"));
        assertEquals("863.2", w.field("reimburseAmount"));
        assertEquals("机票和两晚酒店", w.content);
        assertEquals(Arrays.asList("李娜", "张伟"), names(w.approvers));
        assertEquals(Collections.singletonList(4), w.visibles);
        assertFalse(w.imagesData.isEmpty());

        // Tab 3 is the reimbursements list.
        View page = tab(3);
        await("reimbursement listed", () -> texts(page, R.id.tv_content).contains("机票和两晚酒店"));
        assertEquals(Collections.singletonList("已提交，待李娜审批"), texts(page, R.id.tv_wait));
        tap(page, "机票和两晚酒店");
        Activity detail = next();
        await("reimbursement detail", () -> text(root(detail), "机票和两晚酒店") != null);

        CreateReimburseActivity again = create(R.id.tv_reimburse);
        await("approvers remembered", () -> approvers(again).equals(Arrays.asList("李娜", "张伟")));
    }

    @Test
    public void reimbursementNeedsNameAmountAndApprovers() {
        openWork("13800000003");
        CreateReimburseActivity create = create(R.id.tv_reimburse);
        type(create, R.id.et_money, "100");
        refused(create, "reimburse", "请输入报销名称");
        type(create, R.id.et_reimburse_reason, "打车费");
        // Here the amount is cleared to an empty string rather than a space.
        type(create, R.id.et_money, "");
        refused(create, "reimburse", "请输入金额");
        type(create, R.id.et_money, "86");
        // A valid name and amount leave only the approver check.
        refused(create, "reimburse", "请选择审批人");
    }
}
