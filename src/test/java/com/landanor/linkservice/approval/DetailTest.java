/*
 * Covers a journal's detail screen: its header, photos, comments, the author-only delete, the
 * empty panel for a missing journal, and the loading animation across a stop and restart. The
 * first test posts a weekly diary with two photos as WANG, has LI and ZHANG comment, and reads it
 * as LI, then deletes it as WANG from the same list. Because login switches the current user, each
 * setup call leaves its own user logged in until home logs in again. The other two open
 * JournalDetailActivity directly on an id that is not in the store.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.detail.JournalDetailActivity;
import com.landanor.linkservice.ui.work.fragment.JournalFragment;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import stubserver.Store;

/** A detail screen shows the item with its photos and comments; only the author deletes it. */
public class DetailTest extends FlowTest {

    @Test
    public void journalShowsAuthorPhotosAndCommentsAndOnlyTheAuthorDeletesIt() {
        login(WANG);
        // Each photo part is a few PNG-header bytes sent as imageFiles[], so the journal carries
        // two images.
        AppClient.INSTANCE.getApiStore().addDiary(part("diaryType", "WEEKLY"), part("content", "本周拜访三家客户"),
                photo("a.png"), photo("b.png")).blockingGet();
        Store.Work journal = latest("diary");
        // LI comments first, then ZHANG, and the list is later expected with ZHANG's comment on
        // top.
        comment(LI, journal, "辛苦了");
        comment(ZHANG, journal, "继续跟进");

        MainActivity main = home(LI);
        RecyclerView list = workTab(main, "日志", JournalFragment.JournalAdapter.class);
        click(row(list, 0));
        Activity detail = next();
        RecyclerView content = detail.findViewById(R.id.content_view);
        // Three items means the header plus two comments; waiting on the child count as well makes
        // sure all three are laid out, which the tall screen from FlowTest allows.
        until("the journal and its comments", () -> content.getAdapter().getItemCount() == 3 && content.getChildCount() == 3);
        View header = row(content, 0);
        assertEquals("王强", text(header, R.id.tv_name));
        assertTrue(shown(header.findViewById(R.id.iv_head)));
        assertEquals("本周拜访三家客户", text(header, R.id.content_tv));
        assertEquals(2, ((RecyclerView) header.findViewById(R.id.image_content)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("继续跟进", "辛苦了"), texts(content, R.id.reply_tv));
        // A reader gets an empty title-bar menu rather than 删除.
        assertEquals("no delete for a reader", "", text(root(detail), R.id.tv_title_bar_menu));

        MainActivity author = home(WANG);
        RecyclerView own = workTab(author, "日志", JournalFragment.JournalAdapter.class);
        // The author's tab is expected to hold two journals, and row 0 is expected to be the one
        // just posted, since its deleted flag is what the test waits on.
        until("both journals", () -> own.getAdapter().getItemCount() == 2);
        click(row(own, 0));
        Activity mine = next();
        until("the delete menu", () -> text(root(mine), R.id.tv_title_bar_menu).equals("删除"));
        // Taps the menu, waits for a dialog with tv_sure and confirms it.
        deleteFromMenu(mine);
        until("the deletion", () -> journal.deleted);
        until("the detail closed", mine::isFinishing);
        // The count drops from 2 to 1 once the deletion has been reflected in the list.
        until("the list without it", () -> own.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aMissingJournalShowsTheEmptyPanelAndClosesTheLoadingDialog() {
        login(LI);
        // 99999 is taken as an id the store does not hold, so the load is expected to come back
        // empty.
        JournalDetailActivity detail = start(JournalDetailActivity.class, new Intent(app, JournalDetailActivity.class).putExtra(JournalDetailActivity.JOURNAL_ID, 99999));
        until("the empty panel", () -> shown(detail.findViewById(R.id.data_null)));
        // The loading dialog is a fragment added under the tag "activity"; it must be gone once
        // the empty panel shows.
        until("the loading dialog to close", () -> detail.getSupportFragmentManager().findFragmentByTag("activity") == null);
    }

    @Test
    public void theLoadingAnimationRunsAgainWhenTheScreenComesBack() {
        login(LI);
        // setup() runs create, start and resume, and the controller is kept so the screen can be
        // cycled later.
        ActivityController<JournalDetailActivity> controller = Robolectric.buildActivity(JournalDetailActivity.class,
                new Intent(app, JournalDetailActivity.class).putExtra(JournalDetailActivity.JOURNAL_ID, 99999)).setup();
        JournalDetailActivity detail = controller.get();
        until("the empty panel", () -> shown(detail.findViewById(R.id.data_null)));
        // Shows the dialog again after loading has ended, so that its animation is running before
        // the screen goes away.
        detail.showProgressDialog();
        idle();
        // Pause, stop, restart, start and resume, as when the user leaves the screen and comes
        // back.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(detail.getLoadingDialog().getView().findViewById(R.id.iv_progress).getAnimation() != null);
    }

    /**
     * Logs in as the commenter and posts the comment synchronously; that user stays logged in
     * afterwards.
     */
    private void comment(String phone, Store.Work journal, String text) {
        login(phone);
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("diaryId", journal.id);
        params.put("comment", text);
        AppClient.INSTANCE.getApiStore().addDiaryComment(params).blockingGet();
    }
}
