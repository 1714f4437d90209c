/*
 * Covers the leave create screen. One test picks a reason, start and end times, a day count,
 * remarks, two approvers, a visible colleague and a photo. It then checks every stored field, the
 * list's waiting line, the detail screen, and that the approvers come back pre-filled on the next
 * leave. The other test walks the checks in the order the screen applies them, with each refusal
 * leaving the leave count unchanged. It also shows that a rejected time keeps the previous one.
 * The day helper builds times that the task tests share.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateLeaveActivity;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import org.junit.Test;
import stubserver.Store;

public class LeaveTest extends WorkTest {

    /** The day this many days from today, at this hour on the minute. */
    static Calendar day(int days, int hour) {
        // Seconds and milliseconds are cleared because pickTime sets only year to minute, so the
        // picked time equals this Calendar to the millisecond; for example, day(1, 9) is tomorrow
        // at 09:00:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void askForLeave() throws Exception {
        openWork("13800000003");
        CreateLeaveActivity create = create(R.id.tv_leave);
        click(create.findViewById(R.id.rl_leave_reason));
        // Row 1 of the reason picker is the one shown as 病假 and stored as SICK, as asserted below.
        pickOptions(1);
        Calendar start = day(1, 9), end = day(2, 18);
        click(create.findViewById(R.id.rl_start_time));
        pickTime(start);
        click(create.findViewById(R.id.rl_end_time));
        pickTime(end);
        click(create.findViewById(R.id.rl_count_time));
        // The count picker has two wheels. Rows 2 and 0 give the 2.0天 asserted below, while rows 0
        // and 0 in the other test give 0.5天.
        pickOptions(2, 0);
        assertEquals("病假", ((TextView) create.findViewById(R.id.tv_leave_reason)).getText().toString());
        assertEquals("2.0天", ((TextView) create.findViewById(R.id.tv_count_time)).getText().toString());
        type(create, R.id.et_remarks, "发烧就医");
        chooseApprovers(create, "李娜", "张伟");
        await("approvers shown", () -> approvers(create).equals(Arrays.asList("李娜", "张伟")));
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "刘洋");
        addPhoto(create);
        submit(create);
        awaitToast("提交成功");

        Store.Work w = newest("leave");
        assertEquals("SICK", w.field("leaveType"));
        // The times are stored as epoch milliseconds in text, so they match only because day
        // zeroes the seconds and milliseconds.
        assertEquals(String.valueOf(start.getTimeInMillis()), w.field("startTime"));
        assertEquals(String.valueOf(end.getTimeInMillis()), w.field("endTime"));
        assertEquals("2.0", w.field("totalDay"));
        assertEquals("发烧就医", w.content);
        assertEquals(Arrays.asList("李娜", "张伟"), names(w.approvers));
        assertEquals(Collections.singletonList(4), w.visibles);
        assertFalse(w.imagesData.isEmpty());

        View page = tab(5);
        await("leave listed", () -> texts(page, R.id.tv_content).contains("发烧就医"));
        // The waiting line names only the first approver in the chosen order.
        assertEquals(Collections.singletonList("已提交，待李娜审批"), texts(page, R.id.tv_wait));
        tap(page, "发烧就医");
        Activity detail = next();
        await("leave detail", () -> text(root(detail), "发烧就医") != null);

        // The approvers are remembered for the next leave.
        CreateLeaveActivity again = create(R.id.tv_leave);
        await("approvers remembered", () -> approvers(again).equals(Arrays.asList("李娜", "张伟")));
    }

    @Test
    public void leaveNeedsEachFieldInOrder() {
        openWork("13800000003");
        CreateLeaveActivity create = create(R.id.tv_leave);
        refused(create, "leave", "请选择请假事由");
        click(create.findViewById(R.id.rl_leave_reason));
        pickOptions(0);
        refused(create, "leave", "请选择开始时间");
        click(create.findViewById(R.id.rl_start_time));
        // A start in the past is rejected with a toast at pick time, not at submit, so toast() is
        // read right after the pick.
        pickTime(day(-1, 9));
        assertEquals("开始时间不能小于当前时间", toast());
        click(create.findViewById(R.id.rl_start_time));
        pickTime(day(2, 9));
        refused(create, "leave", "请选择结束时间");
        click(create.findViewById(R.id.rl_end_time));
        pickTime(day(1, 18));
        assertEquals("结束时间不能小于开始时间", toast());
        click(create.findViewById(R.id.rl_end_time));
        pickTime(day(3, 18));
        // Moving the start to day 4, past the day-3 end, is rejected. The start field keeps the
        // day-2 value, which is checked in the same yyyy-MM-dd HH:mm form.
        click(create.findViewById(R.id.rl_start_time));
        pickTime(day(4, 9));
        assertEquals("开始时间不能大于结束时间", toast());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(day(2, 9).getTime()),
                ((TextView) create.findViewById(R.id.tv_start_time)).getText().toString());
        refused(create, "leave", "请选择共计时间");
        click(create.findViewById(R.id.rl_count_time));
        pickOptions(0, 0);
        assertEquals("0.5天", ((TextView) create.findViewById(R.id.tv_count_time)).getText().toString());
        // Once the count is set, the missing approvers are the last check this test reaches.
        refused(create, "leave", "请选择审批人");
    }
}
