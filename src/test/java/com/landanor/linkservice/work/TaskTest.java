/*
 * Exercises the task create screen as a different logged-in user from the other create tests. One
 * test sets title, remarks, two executors, a deadline, a visible colleague and a photo, then
 * checks the stored task, including a start time the app sets at submit, the tasks tab and the
 * detail screen. The other shows the checks in order: executors, deadline, then title. A past
 * deadline is rejected at pick time and leaves the deadline field empty.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateTaskActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import stubserver.Store;

public class TaskTest extends WorkTest {

    @Test
    public void publishTask() throws Exception {
        openWork("13800000002");
        CreateTaskActivity create = create(R.id.tv_task);
        type(create, R.id.et_theme, "整理季度客户名单");
        type(create, R.id.et_remarks, "周五前汇总到共享表");
        click(create.findViewById(R.id.rl_executor));
        pickContacts(create, "王强", "陈静");
        // The executor line puts the picked names after a label, joined with a comma and a space.
        assertEquals("执行人：王强, 陈静", ((TextView) create.findViewById(R.id.tv_executor)).getText().toString());
        // LeaveTest.day gives zeroed seconds, so the deadline matches the stored endTime exactly.
        Calendar deadline = LeaveTest.day(1, 18);
        click(create.findViewById(R.id.rl_deadline));
        pickTime(deadline);
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "刘洋");
        addPhoto(create);
        // before is read ahead of the 600 ms pause inside submit, so the stored start time should
        // come after it.
        long before = System.currentTimeMillis();
        submit(create);
        awaitToast("提交成功");

        Store.Work w = newest("task");
        assertEquals("整理季度客户名单", w.field("taskTitle"));
        assertEquals("周五前汇总到共享表", w.content);
        assertEquals(String.valueOf(deadline.getTimeInMillis()), w.field("endTime"));
        long start = Long.parseLong(w.field("startTime"));
        // The start time is the app's clock at submit. The check allows two minutes of slack below
        // before and goes up to now; for example, with before = 1,000,000 any start from 880,001
        // to the current time passes.
        assertTrue(start > before - 120_000 && start <= System.currentTimeMillis());
        List<Integer> executors = new ArrayList<>();
        for (Store.Executor e : w.executors) executors.add(e.userId);
        // Executors are kept as user ids, and the two picked colleagues come back as 3 and 5.
        assertEquals(Arrays.asList(3, 5), executors);
        assertEquals(Collections.singletonList(4), w.visibles);
        assertFalse(w.imagesData.isEmpty());

        View page = tab(1);
        await("task listed", () -> texts(page, R.id.tv_task_content_title).contains("整理季度客户名单"));
        tap(page, "整理季度客户名单");
        Activity detail = next();
        await("task detail", () -> text(root(detail), "周五前汇总到共享表") != null);
    }

    @Test
    public void taskNeedsExecutorsDeadlineAndTitle() {
        openWork("13800000002");
        CreateTaskActivity create = create(R.id.tv_task);
        type(create, R.id.et_remarks, "内容");
        refused(create, "task", "请选择执行人");
        click(create.findViewById(R.id.rl_executor));
        pickContacts(create, "王强");
        refused(create, "task", "请选择截止时间");
        // A deadline already past is not taken.
        click(create.findViewById(R.id.rl_deadline));
        pickTime(LeaveTest.day(-1, 9));
        assertEquals("结束时间不能小于当前时间", toast());
        // The rejected past deadline leaves the field empty rather than filled.
        assertEquals("", ((TextView) create.findViewById(R.id.tv_deadline)).getText().toString());
        click(create.findViewById(R.id.rl_deadline));
        pickTime(LeaveTest.day(2, 9));
        // With executors and a future deadline set, the missing title is the remaining check.
        refused(create, "task", "请输入主题");
    }
}
