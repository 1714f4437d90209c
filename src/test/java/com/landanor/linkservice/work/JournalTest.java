/*
 * Drives the journal create screen end to end against the stub server. One test fills type,
 * remarks, visible range and a photo, submits, then checks the stored diary item, the first Work
 * tab and the detail screen. The other checks that submit is refused, with nothing stored, until a
 * type and then content are given. Each test calls openWork first because the tab and create
 * helpers read the main field it sets.
 */
package com.landanor.linkservice.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.work.create.CreateJournalActivity;
import java.util.Arrays;
import org.junit.Test;
import stubserver.Store;

public class JournalTest extends WorkTest {

    @Test
    public void writeJournal() throws Exception {
        openWork("13800000003");
        CreateJournalActivity create = create(R.id.tv_journal);
        click(create.findViewById(R.id.rl_log_type));
        // later(50) lets the tapped row show its type dialog before the fragment is looked up by
        // its tag.
        later(50);
        DialogFragment types = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("imagePickerDialog");
        await("types", () -> text(types.getView(), "周报") != null);
        tap(types.getView(), "周报");
        type(create, R.id.et_remarks, "本周完成两家客户回访");
        click(create.findViewById(R.id.visible_range));
        pickContacts(create, "李娜", "陈静");
        assertEquals("2位同事", ((TextView) create.findViewById(R.id.visible_range)).getText().toString());
        addPhoto(create);
        submit(create);
        awaitToast("提交成功");

        // newest keeps the last non-deleted diary in the store's list, so this is the item the
        // submit above just made.
        Store.Work w = newest("diary");
        assertEquals("WEEKLY", w.field("diaryType"));
        assertEquals("本周完成两家客户回访", w.content);
        // The two picked colleagues come back as user ids in the visible list.
        assertEquals(Arrays.asList(2, 5), w.visibles);
        assertTrue(w.imagesData, w.imagesData.contains("receipt"));
        View page = tab(0);
        await("journal listed", () -> texts(page, R.id.tv_content).contains("本周完成两家客户回访"));
        tap(page, "本周完成两家客户回访");
        Activity detail = next();
        await("journal detail", () -> text(root(detail), "本周完成两家客户回访") != null);
    }

    @Test
    public void journalNeedsTypeAndContent() {
        openWork("13800000003");
        CreateJournalActivity create = create(R.id.tv_journal);
        type(create, R.id.et_remarks, "没选类型");
        // With remarks typed but no type chosen, refused expects the type toast and an unchanged
        // diary count.
        refused(create, "diary", "请选择类型");
        click(create.findViewById(R.id.rl_log_type));
        later(50);
        DialogFragment types = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("imagePickerDialog");
        await("types", () -> text(types.getView(), "日报") != null);
        tap(types.getView(), "日报");
        // Clearing the remarks after a type is picked moves the refusal on to the content check.
        type(create, R.id.et_remarks, "");
        refused(create, "diary", "请填写内容");
    }
}
