/*
 * Exercises the loan create screen. One test fills reason, amount, remarks, approvers, a visible
 * colleague and a photo, then checks the stored loan's fields, the loans tab and its waiting line,
 * the detail screen, and that the approvers are remembered for the next loan. The other shows
 * submit refused, with no loan stored, for a missing reason, a blank amount and missing approvers.
 * It also shows a third decimal being cut from the amount as it is typed.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateLoanActivity;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import stubserver.Store;

public class LoanTest extends WorkTest {

    @Test
    public void askForLoan() throws Exception {
        openWork("13800000003");
        CreateLoanActivity create = create(R.id.tv_loan);
        type(create, R.id.et_loan_reason, "出差备用金");
        type(create, R.id.et_money, "1500.5");
        type(create, R.id.et_remarks, "上海客户拜访三天");
        chooseApprovers(create, "李娜", "张伟");
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "刘洋");
        addPhoto(create);
        submit(create);
        awaitToast("提交成功");

        Store.Work w = newest("loan");
        assertEquals("出差备用金", w.field("loanTitle"));
        // The amount travels as the typed text, so 1500.5 is not padded to two decimals.
        assertEquals("1500.5", w.field("loanAmount"));
        assertEquals("上海客户拜访三天", w.content);
        assertEquals(Arrays.asList("李娜", "张伟"), names(w.approvers));
        assertEquals(Collections.singletonList(4), w.visibles);
        assertFalse(w.imagesData.isEmpty());

        View page = tab(2);
        await("loan listed", () -> texts(page, R.id.tv_content).contains("上海客户拜访三天"));
        // Only the first chosen approver is named in the waiting line.
        assertEquals(Collections.singletonList("已提交，待李娜审批"), texts(page, R.id.tv_wait));
        tap(page, "上海客户拜访三天");
        Activity detail = next();
        await("loan detail", () -> text(root(detail), "上海客户拜访三天") != null);

        CreateLoanActivity again = create(R.id.tv_loan);
        await("approvers remembered", () -> approvers(again).equals(Arrays.asList("李娜", "张伟")));
    }

    @Test
    public void loanNeedsReasonAmountAndApprovers() {
        openWork("13800000003");
        CreateLoanActivity create = create(R.id.tv_loan);
        type(create, R.id.et_money, "100");
        refused(create, "loan", "请输入借款事由");
        type(create, R.id.et_loan_reason, "备用金");
        // A single space counts as no amount.
        type(create, R.id.et_money, " ");
        refused(create, "loan", "请输入金额");
        // At most two decimals are kept.
        type(create, R.id.et_money, "12.345");
        assertEquals("最多输入两位小数", toast());
        // 12.345 becomes 12.34, so the extra digit is dropped, not rounded.
        assertEquals("12.34", ((android.widget.EditText) create.findViewById(R.id.et_money)).getText().toString());
        refused(create, "loan", "请选择审批人");
    }
}
