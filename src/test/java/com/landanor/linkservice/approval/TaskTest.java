/*
 * One task is added by LI and followed through the screens as WANG and then as LI: a refused
 * confirm, a confirm from the list row, completion from the detail, and deletion through the menu.
 * Each step is checked against the task's record in the stub server's store as well as on screen.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.fragment.TaskFragment;
import org.junit.Test;
import stubserver.Store;

/** The executor confirms a task, then completes it; only the publisher deletes it. */
public class TaskTest extends FlowTest {

    @Test
    public void executorConfirmsInTheListCompletesInTheDetailAndThePublisherDeletes() {
        Store.Work task = addTask(LI, "整理客户名单", 3);
        MainActivity main = home(WANG);
        RecyclerView list = workTab(main, "任务", TaskFragment.TaskAdapter.class);

        // The next confirmTask replies with error code 1010 and a message, which the app must show
        // as a toast while the executor stays in WAIT.
        server.failNext("confirmTask", 1010, "确认失败");
        tap(row(list, 0), "执行");
        until("the error", () -> "确认失败".equals(toast()));
        assertEquals("WAIT", task.executors.get(0).status);

        tap(row(list, 0), "执行");
        until("the confirmation", () -> task.executors.get(0).status.equals("CONFIRM"));
        until("the row offering 完成", () -> shows(row(list, 0), "完成"));

        click(row(list, 0));
        Activity detail = next();
        until("the detail offering 完成", () -> shown(detail.findViewById(R.id.ll_execute)) && text(detail, R.id.tv_execute).equals("完成"));
        // The executor's detail shows no menu text, so no delete is offered to them.
        assertEquals("no delete for the executor", "", text(detail, R.id.tv_title_bar_menu));
        click(detail.findViewById(R.id.fl_execute));
        until("the completion", () -> task.executors.get(0).status.equals("COMPLETED"));
        // After completing, the execute bar gives way to the reply bar.
        until("the reply bar", () -> shown(detail.findViewById(R.id.ll_reply)) && !shown(detail.findViewById(R.id.ll_execute)));
        until("the completed status", () -> shows(root(detail), "已完成"));

        // The same task is then opened as its publisher, whose menu reads delete.
        MainActivity publisher = home(LI);
        click(row(workTab(publisher, "任务", TaskFragment.TaskAdapter.class), 0));
        Activity own = next();
        until("the delete menu", () -> text(own, R.id.tv_title_bar_menu).equals("删除"));
        deleteFromMenu(own);
        until("the deletion", () -> task.deleted);
        until("the detail closed", own::isFinishing);
    }

    private static String text(Activity screen, int id) {
        // Reads a view's text from the activity's root view.
        return text(root(screen), id);
    }
}
