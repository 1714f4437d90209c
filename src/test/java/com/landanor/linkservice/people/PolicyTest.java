/*
 * These tests exercise the policy-document list reached from the Mine tab as user 13800000003.
 * Each document row ends in a status bar that draws a single word. The bar reads 下载 before the
 * download, 收藏 once the document is downloaded, and 取消收藏 while it is a favourite. `bar` finds that
 * bar for a row, and `said` reads its word by reflection, because the word is a private field
 * rather than a TextView. The tests check the file saved in the download manager's default
 * directory, the view intent that opening a document sends, and a favourites tab that lists only
 * favourited documents.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.utils.downloadmanager.DownloadManager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

/** The company's policy documents: download, open, favourites. */
public class PolicyTest extends PeopleTest {

    private static final String TRAVEL = "差旅费报销办法.docx", GUIDE = "新员工入职指引.pptx";

    private Activity policies() {
        MainActivity main = main("13800000003", R.id.tv_mine);
        click(main.findViewById(R.id.cl_policy));
        Activity policy = next();
        await("policies", () -> shows(policy, TRAVEL));
        return policy;
    }

    /** The status bar at the end of the row of this document. */
    private View bar(Activity a, String name) {
        // Climbs from the title text through its parents until one contains the status bar, which
        // is the row holding that title.
        View v = text(root(a), name);
        while (v.findViewById(R.id.fpb_status) == null) v = (View) v.getParent();
        return v.findViewById(R.id.fpb_status);
    }

    /** The word the status bar draws: 下载, 收藏 or 取消收藏. */
    private static String said(View bar) {
        try {
            // The bar draws its word itself, so the only way to read it is the declared field
            // named `text`.
            Field text = bar.getClass().getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Where the app keeps downloaded documents. */
    private File downloaded(String name) {
        return new File(DownloadManager.INSTANCE.getDefaultDirectory(), name);
    }

    @Test
    public void downloadOpenAndFavour() throws Exception {
        Activity policy = policies();
        assertEquals(Arrays.asList("员工考勤管理制度.pdf", TRAVEL, GUIDE), texts(root(policy), R.id.tv_title));
        assertEquals("下载", said(bar(policy, TRAVEL)));

        click(bar(policy, TRAVEL));
        await("downloaded", () -> "收藏".equals(said(bar(policy, TRAVEL))));
        // Reads the saved file as UTF-8 and compares its fourth line, index 3 after splitting on
        // newlines, with the expected sentence.
        assertEquals("出差人员凭有效票据在返回后十个工作日内提交报销申请。",
                new String(Files.readAllBytes(downloaded(TRAVEL).toPath()), StandardCharsets.UTF_8).split("\n")[3]);

        tap(policy, TRAVEL);
        // Tapping a downloaded document starts a view intent for the file instead of opening an
        // in-app screen.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith(Uri(TRAVEL)));

        // Tapping a downloaded document's bar favours it, and the bar word changes to 取消收藏.
        click(bar(policy, TRAVEL));
        assertEquals("取消收藏", said(bar(policy, TRAVEL)));
        click(policy.findViewById(R.id.ctv_favorite));
        // The tab switch turns a pager, so `settle` runs the animation to its end before the list
        // is read.
        settle(policy);
        assertEquals(Arrays.asList(TRAVEL), texts(root(policy), R.id.tv_title));

        // Dropped from the favourites, it stays downloaded.
        click(bar(policy, TRAVEL));
        later(50);
        assertTrue(shows(policy, "暂无收藏"));
        click(policy.findViewById(R.id.ctv_all));
        settle(policy);
        // Back on the full list, the bar reads 收藏 rather than 下载, which shows the file is still
        // downloaded after being unfavoured.
        assertEquals("收藏", said(bar(policy, TRAVEL)));
    }

    @Test
    public void failedDownload() {
        Activity policy = policies();
        // The app puts the id into the address Base64-encoded.
        server.failNextHttp(Base64.getUrlEncoder().encodeToString("shu3xin".getBytes(StandardCharsets.UTF_8)), 404);
        click(bar(policy, GUIDE));
        await("failed", () -> "下载失败".equals(toast()));
        assertEquals("下载", said(bar(policy, GUIDE)));
        // After the failure the bar returns to 下载, and no file is left behind.
        assertFalse(downloaded(GUIDE).exists());
    }

    /**
     * Percent-encodes the name with `android.net.Uri.encode`, matching how the name appears at the
     * end of the view intent's data URI.
     */
    private static String Uri(String name) {
        return android.net.Uri.encode(name);
    }
}
