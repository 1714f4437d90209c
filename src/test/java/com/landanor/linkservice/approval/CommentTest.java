/*
 * Checks replying on a fieldwork through the reply screen and deleting one's own reply, while
 * ZHANG's earlier comment keeps no delete button. ZHANG's comment is seeded through the client,
 * then LI opens the detail, tries an empty send, sends padded text and deletes it, with each step
 * checked against both the list and the server's store. RxJava errors that find no subscriber are
 * gathered in crashes for the whole test and must be none at the end.
 */
package com.landanor.linkservice.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.work.fragment.FieldworkFragment;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubserver.Store;

/** Replying on an item through ReplyActivity and deleting one's own reply. */
public class CommentTest extends FlowTest {
    /** Errors that would end the app on a device: a reply's event reaching a list that can't take it. */
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void recordCrashes() {
        // A global hook, set before each test, so an error with no subscriber is kept in the list
        // instead of being thrown on some other thread.
        RxJavaPlugins.setErrorHandler(crashes::add);
    }

    @After
    public void noCrash() {
        // Reset before the assertion, so that a failing check does not leave the handler in place
        // for later tests.
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void replyOnAFieldworkThenDeleteOwnReplyOnly() {
        // Takes the last fieldwork in the store; assertNotNull in latest fails the test if the
        // store holds none.
        Store.Work fieldwork = latest("fieldwork");
        login(ZHANG);
        Map<String, Object> params = new HashMap<>();
        params.put("fieldworkId", fieldwork.id);
        params.put("comment", "注意安全");
        // blockingGet waits for the server's reply, so the comment exists before any screen loads.
        AppClient.INSTANCE.getApiStore().addFieldworkComment(params).blockingGet();

        MainActivity main = home(LI);
        click(row(workTab(main, "外勤", FieldworkFragment.FieldworkAdapter.class), 0));
        Activity detail = next();
        RecyclerView content = detail.findViewById(R.id.content_view);
        until("张伟's comment", () -> texts(content, R.id.reply_tv).contains("注意安全"));

        click(detail.findViewById(R.id.ll_reply));
        Activity reply = next();
        click(reply.findViewById(R.id.fl_title_bar_menu));
        // A send with no text is expected to be refused with this toast and to store nothing.
        assertEquals("请输入回复内容", toast());
        ((EditText) reply.findViewById(R.id.et_comment)).setText("客户很满意 ");
        // tapAgain waits 600 ms first, since the menu ignores a tap coming within half a second of
        // the previous one.
        tapAgain(reply.findViewById(R.id.fl_title_bar_menu));
        // The text went in with a trailing space and is expected to be stored trimmed.
        until("the reply stored", () -> comments(fieldwork, 2).equals("客户很满意"));
        until("the reply screen closed", reply::isFinishing);

        until("both comments shown", () -> texts(content, R.id.reply_tv).size() == 2);
        // Row 0 is the item itself; the new reply is expected at row 1, above ZHANG's comment at
        // row 2.
        View own = row(content, 1), other = row(content, 2);
        assertEquals("客户很满意", text(own, R.id.reply_tv));
        assertFalse("no delete on 张伟's comment", shown(other.findViewById(R.id.delete_iv)));
        click(own.findViewById(R.id.delete_iv));
        until("the reply removed", () -> comments(fieldwork, 2).isEmpty());
        until("one comment left", () -> texts(content, R.id.reply_tv).size() == 1);
        assertEquals("注意安全", texts(content, R.id.reply_tv).get(0));
    }

    /** The texts of the user's comments on the item, as the server holds them. */
    private String comments(Store.Work w, int userId) {
        // Appends every matching text in store order, so the result is "" when the user has no
        // comment on the item.
        StringBuilder out = new StringBuilder();
        // Holds the store's lock, the same one latest takes, while reading the comment list.
        synchronized (server.store()) {
            for (Store.Comment c : server.store().comments)
                if (c.type.equals(w.type) && c.workId == w.id && c.userId == userId) out.append(c.text);
        }
        return out.toString();
    }
}
