/*
 * Exercises the main screen and what hangs off it: tab switching and recreation, the settings
 * screens, in-app update download, push messages and the birthday greeting. Each test logs in a
 * seeded user, starts MainActivity directly and drives it by taps and clock moves. It then checks
 * the queues of started activities and services, the posted notifications and the shared server's
 * store. Those queues are taken in order and reading an entry removes it, so helpers that drain or
 * skip entries change what later steps see.
 */
package com.landanor.linkservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.igexin.sdk.PushManager;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.app.AuthManager;
import com.landanor.linkservice.appupdate.UpdateAppService;
import com.landanor.linkservice.pojo.AppVersion;
import com.landanor.linkservice.push.CustomerPushService;
import com.landanor.linkservice.ui.announce.AnnounceDetailActivity;
import com.landanor.linkservice.ui.base.LoginHintDialogActivity;
import com.landanor.linkservice.ui.kpi.KpiMainActivity;
import com.landanor.linkservice.ui.login.LoginActivity;
import com.landanor.linkservice.ui.main.BirthActivity;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.mine.AboutUsActivity;
import com.landanor.linkservice.ui.mine.BindAccountActivity;
import com.landanor.linkservice.ui.mine.FeedbackActivity;
import com.landanor.linkservice.ui.mine.ModifyPasswordActivity;
import com.landanor.linkservice.ui.mine.SettingActivity;
import com.landanor.linkservice.ui.mine.UpdateHintActivity;
import com.landanor.linkservice.ui.salary.SalaryActivity;
import com.landanor.linkservice.ui.work.detail.ApplyDetailActivity;
import com.landanor.linkservice.ui.work.detail.JournalDetailActivity;
import com.landanor.linkservice.ui.work.detail.LeaveDetailActivity;
import com.landanor.linkservice.ui.work.detail.LoanDetailActivity;
import com.landanor.linkservice.ui.work.detail.ReimburseDetailActivity;
import com.landanor.linkservice.ui.work.detail.TaskDetailActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen: tabs, settings, app update, push, birthday greeting. */
public class MainTest extends AccountTest {

    // region steps

    /** Opens the screen of this class among those the app started, as the system would. */
    private <T extends Activity> T open(Class<T> screen) {
        // Takes started intents off the queue until one names this class, dropping the others; it
        // fails if the queue runs out first. Passing the intent itself lets the screen read its
        // extras.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) fail(screen.getSimpleName() + " was not started");
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        T activity = start(screen, intent);
        later(20);
        return activity;
    }

    /** Whether the app started a screen of this class (taking the started screens off the list). */
    private boolean started(Class<? extends Activity> screen) {
        // Stops at the first match and leaves any later intents queued; with no match it empties
        // the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (intent.getComponent().getClassName().equals(screen.getName())) return true;
        return false;
    }

    /** The next service of this class the app started. */
    private Intent startedService(Class<?> service) {
        // Expects such a service to have been started; with none, the queue yields null and the
        // loop throws NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private MainActivity main(String phone) {
        login(phone);
        // Starts the main screen directly, skipping splash and login, on the session login() set
        // up.
        MainActivity main = start(MainActivity.class);
        later(20);
        return main;
    }

    private SettingActivity settings(String phone) {
        MainActivity main = main(phone);
        // Settings is reached from the mine tab's settings row, so both taps are needed.
        tap(main.findViewById(R.id.tv_mine));
        tap(main.findViewById(R.id.cl_setting));
        return open();
    }

    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private void confirm(FragmentActivity screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        tap(dialog.getView().findViewById(R.id.tv_sure));
    }

    /**
     * Only fills and submits; the caller checks the toast, the screen and the server's record.
     */
    private ModifyPasswordActivity modifyPassword(SettingActivity settings, String old, String password, String again) {
        tap(settings.findViewById(R.id.tv_modify_password));
        ModifyPasswordActivity modify = open();
        type(modify, R.id.et_psw_old, old);
        type(modify, R.id.et_psw_new, password);
        type(modify, R.id.et_psw_new_confirm, again);
        tap(modify.findViewById(R.id.tv_reset_password));
        return modify;
    }

    /** The tab fragment shown in the container, checking that no tab is there twice. */
    private String shownTab(MainActivity main) {
        // Tab fragments live in the container and are hidden rather than removed, so all of them
        // can be there at once; exactly one must be visible.
        String shown = null;
        int count = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() != R.id.container) continue;
            count++;
            if (!f.isHidden()) {
                assertNull("only one tab shows", shown);
                shown = f.getClass().getSimpleName();
            }
        }
        // At most the four tabs; a fifth fragment would mean a tab was added twice.
        assertTrue(count <= 4);
        return shown;
    }

    /** Lets the five seconds before the update check pass and opens the hint it shows (and no other screen). */
    private UpdateHintActivity updateHint() {
        main("13800000003");
        // The update check runs five seconds after the main screen opens.
        later(5000);
        await("the update hint", () -> shadowOf(app).peekNextStartedActivity() != null);
        UpdateHintActivity hint = open(UpdateHintActivity.class);
        // Empties the queue so that later checks for a started screen see only what comes after
        // the hint.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the screens started before it, e.g. a birthday greeting
        }
        return hint;
    }

    /** Taps update on the hint and runs the download service it starts. */
    private void update(UpdateHintActivity hint) {
        tap(hint.findViewById(R.id.tv_update));
        assertTrue(hint.isFinishing());
        // Robolectric does not run started services, so the service is built with the intent the
        // app started it with, then created and given one start command (flags 0, start id 1).
        Robolectric.buildService(UpdateAppService.class, startedService(UpdateAppService.class)).create().startCommand(0, 1);
    }

    /**
     * On a device the app's external files lie in external storage, which the FileProvider serves.
     * The provider keeps the roots it found first for good: those of an earlier test's folders.
     */
    private void deviceStorage() throws Exception {
        // Strips "/Android/data/..." from the external files path to get the storage root, so the
        // app's files lie inside external storage as they do on a device.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(app.getExternalFilesDir(null).getPath().replaceFirst("/Android/data/.*", "")));
        // FileProvider keeps its path roots in this private static cache; clearing it makes the
        // provider read them again under the new storage root.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Reads 8 KB at a time until read returns -1 at the end.
     */
    private static String md5(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        // Signum 1 keeps the value non-negative, and %032x pads the hex to 32 digits, so a digest
        // starting with a zero byte keeps its leading zeros.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    /** Opens the main screen, which registers the push service, and hands it its client id. */
    private CustomerPushService pushService() {
        main("13800000003");
        // Opening the main screen starts the push service with an intent carrying the client id;
        // the service is built from that intent.
        Intent clientId = startedService(CustomerPushService.class);
        CustomerPushService push = Robolectric.buildService(CustomerPushService.class, clientId).create().get();
        // Robolectric does not run the service's worker, so the intent is handled directly, which
        // starts binding the client id on the server.
        push.onHandleIntent(clientId);
        return push;
    }

    /** Delivers a payload as the push server would and returns the notification shown. */
    private Notification deliver(CustomerPushService push, String payload) {
        // Wraps the payload in a message intent and hands it straight to the service, as the push
        // client would.
        push.onHandleIntent(PushManager.sendTransmitMessage(app, payload.getBytes(StandardCharsets.UTF_8)));
        later(20);
        // The service posts its messages under id 1; this is null when no notification was shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    // endregion

    @Test
    public void tabsSwitchKeepTheirStateAndBackTwiceExits() {
        login("13800000003");
        // Built through a controller so that the same instance can later be paused, saved and
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        later(20);
        MainActivity main = controller.get();
        assertEquals("HomeFragment", shownTab(main));
        assertTrue(main.findViewById(R.id.tv_homepage).isSelected());
        // Ends on work again, so returning to a tab already created must show it without adding
        // another.
        int[] tabs = {R.id.tv_work, R.id.tv_discovery, R.id.tv_mine, R.id.tv_work};
        String[] fragments = {"WorkFragment", "DiscoveryFragment", "MineFragment", "WorkFragment"};
        for (int i = 0; i < tabs.length; i++) {
            tap(main.findViewById(tabs[i]));
            assertEquals(fragments[i], shownTab(main));
            assertTrue(main.findViewById(tabs[i]).isSelected());
            assertFalse(main.findViewById(R.id.tv_homepage).isSelected());
        }

        Bundle state = new Bundle();
        // Runs the full teardown and recreates the screen from the saved bundle, as after a
        // configuration change.
        controller.pause().saveInstanceState(state).stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        later(20);
        assertEquals("the tab survives recreation", "WorkFragment", shownTab(main));
        assertTrue(main.findViewById(R.id.tv_work).isSelected());
        // Exactly four tab fragments after recreation: the restored ones are reused, none added
        // twice.
        assertEquals(4, main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());
        tap(main.findViewById(R.id.tv_homepage));
        assertEquals("HomeFragment", shownTab(main));

        // The first back only warns with a toast; a second back soon after, with no clock moved
        // between, finishes the screen.
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void changeThePassword() {
        // User 4, whose phone is 13800000004 and whose password starts as "123456".
        ModifyPasswordActivity modify = modifyPassword(settings("13800000004"), "123456", "654321", "654321");
        await("the change", modify::isFinishing);
        assertEquals("成功", toast());
        assertTrue(open() instanceof LoginActivity);
        assertEquals("654321", server.store().user(4).password);
    }

    @Test
    public void passwordChangeRefusesBadInput() {
        // "12345" fails the new-password format check on the screen; then a mismatched repeat
        // fails there too; only the wrong old password reaches the server.
        ModifyPasswordActivity modify = modifyPassword(settings("13800000004"), "123456", "12345", "12345");
        assertEquals("新密码格式错误", toast());
        type(modify, R.id.et_psw_new, "1234567");
        tap(modify.findViewById(R.id.tv_reset_password));
        assertEquals("再次输入密码错误", toast());
        type(modify, R.id.et_psw_old, "111111");
        type(modify, R.id.et_psw_new_confirm, "1234567");
        tap(modify.findViewById(R.id.tv_reset_password));
        await("the server's message", () -> "原密码错误".equals(toast()));
        assertFalse(modify.isFinishing());
        assertEquals("123456", server.store().user(4).password);
    }

    @Test
    public void feedbackCacheAndAbout() throws Exception {
        // 4 KB of cached pictures, so the settings screen shows a non-zero cache size.
        File cached = new File(app.getCacheDir(), "pictures/old.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        SettingActivity settings = settings("13800000002");

        tap(settings.findViewById(R.id.tv_feedback));
        FeedbackActivity feedback = open();
        type(feedback, R.id.et_feedback, "考勤页面希望显示本月迟到次数");
        tap(feedback.findViewById(R.id.fl_title_bar_menu));
        await("the feedback", feedback::isFinishing);
        assertEquals("考勤页面希望显示本月迟到次数", server.store().feedbacks.get(0).get("content"));
        // User 2 is the one logged in with 13800000002.
        assertEquals("2", server.store().feedbacks.get(0).get("userId"));

        View size = settings.findViewById(R.id.tv_cache_size);
        assertEquals(View.VISIBLE, size.getVisibility());
        assertNotEquals("0K", text(settings, R.id.tv_cache_size));
        tap(settings.findViewById(R.id.cl_clear_cache));
        // Confirming removes the cached file and hides the size label.
        confirm(settings, "clearCache");
        assertFalse(cached.exists());
        assertEquals(View.GONE, size.getVisibility());
        assertEquals("成功清除缓存！", toast());

        tap(settings.findViewById(R.id.tv_about_us));
        AboutUsActivity about = open();
        assertEquals("版本 1.0.0", text(about, R.id.tv_version));
        // The service phone arrives from the server after the screen opens, so it is awaited.
        await("the service phone", () -> text(about, R.id.tv_service_phone).equals("客服电话：400-820-8820"));
        tap(about.findViewById(R.id.tv_service_phone));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-820-8820", dial.getDataString());
    }

    @Test
    public void unbindTheAccount() {
        SettingActivity settings = settings("13800000004");
        // Given a client id first, so the unbinding can be seen to clear it to "".
        server.store().user(4).pushCid = "cid-of-this-phone";
        tap(settings.findViewById(R.id.tv_bind_account));
        BindAccountActivity bind = open();
        assertEquals("13800000004", text(bind, R.id.tv_account));
        assertEquals("刘洋", text(bind, R.id.tv_name));
        tap(bind.findViewById(R.id.tv_unbind));
        confirm(bind, "unbind");
        await("the unbinding", bind::isFinishing);
        assertTrue(open() instanceof LoginActivity);
        assertFalse(AuthManager.INSTANCE.isLogin(app));
        // Unbinding ends the session on the server too: no token maps to user 4.
        assertFalse(server.store().tokens.containsValue(4));
        assertEquals("", server.store().user(4).pushCid);
    }

    @Test
    public void logOut() {
        SettingActivity settings = settings("13800000004");
        tap(settings.findViewById(R.id.tv_quit_login));
        confirm(settings, "logout");
        await("the logout", settings::isFinishing);
        assertTrue(open() instanceof LoginActivity);
        assertFalse(AuthManager.INSTANCE.isLogin(app));
        assertFalse(server.store().tokens.containsValue(4));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        UpdateHintActivity hint = updateHint();
        // Set before the download, so the installer gets a FileProvider link to a file under
        // external storage.
        deviceStorage();
        // The hint carries the version it offers as a serialised extra.
        AppVersion offered = (AppVersion) hint.getIntent().getSerializableExtra("appVersion");
        assertEquals(2, offered.getVersionCode());
        assertEquals(offered.getUpdatedContent(), text(hint, R.id.tv_content));
        update(hint);
        await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "linkservice-1.1.0.apk");
        // The installer's link must end with the downloaded file's name.
        assertTrue(install.getData().getPath().endsWith("/" + apk.getName()));
        try (InputStream in = new FileInputStream(apk)) {
            // The file written must match the digest the offered version carries.
            assertEquals(offered.getMd5(), md5(in));
        }
    }

    @Test
    public void failedDownloadIsReported() {
        UpdateHintActivity hint = updateHint();
        // The next HTTP request whose path matches ".apk" is answered with status 500.
        server.failNextHttp(".apk", 500);
        update(hint);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1223 is the download's progress notification, whose text turns to the failure
        // message.
        await("the failure", () -> shadowOf(notifications).getNotification(1223) != null);
        assertEquals("下载失败", shadowOf(shadowOf(notifications).getNotification(1223)).getContentText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadNotMatchingItsMd5IsDropped() {
        UpdateHintActivity hint = updateHint();
        // Changes the stored version's name after the hint was opened; the test then expects the
        // check to fail, the file to be gone and no installer started.
        server.store().versions.get(0).addProperty("versionName", "1.1.1");
        update(hint);
        await("the check", () -> "文件损坏，请重新下载".equals(toast()));
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "linkservice-1.1.0.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull("no progress left", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1223));
        // A new start offers the version again, now under its changed name.
        AppVersion again = (AppVersion) updateHint().getIntent().getSerializableExtra("appVersion");
        assertEquals("offered again on the next start", "1.1.1", again.getVersionName());
    }

    @Test
    public void pushBindsTheClientIdAndMessagesOpenTheirScreens() {
        CustomerPushService push = pushService();
        // The client id is bound on the server asynchronously, so this waits until user 3 has one.
        await("the bound client id", () -> !server.store().user(3).pushCid.isEmpty());

        // Each row holds a push id, the screen its notification must open and the extra that
        // carries objectId, or null for screens that take none.
        Object[][] routes = {
                {"10001", ApplyDetailActivity.class, "applyId"}, {"20003", JournalDetailActivity.class, "journalId"},
                {"30002", LeaveDetailActivity.class, "leaveId"}, {"40003", LoanDetailActivity.class, "loanId"},
                {"50001", ReimburseDetailActivity.class, "reimburseId"}, {"60004", TaskDetailActivity.class, "taskId"},
                {"70001", KpiMainActivity.class, null}, {"90001", SalaryActivity.class, null},
                {"80001", AnnounceDetailActivity.class, "announceId"}};
        Intent target = null;
        for (Object[] route : routes) {
            Notification n = deliver(push, "{\"title\":\"待办\",\"context\":\"消息" + route[0] + "\",\"id\":\"" + route[0] + "\",\"objectId\":1}");
            assertEquals("消息" + route[0], shadowOf(n).getContentText().toString());
            // The shadow keeps the intent the notification's PendingIntent would send.
            target = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) route[1]).getName(), target.getComponent().getClassName());
            if (route[2] != null) assertEquals(1, target.getIntExtra((String) route[2], -1));
        }
        // The last row is the announcement with objectId 1, so the opened screen must load that
        // announcement's title.
        AnnounceDetailActivity announce = start(AnnounceDetailActivity.class, target);
        await("the announcement", () -> text(announce, R.id.tv_announce_title).equals("端午节放假通知"));
    }

    @Test
    public void anEmptyPushIsIgnored() {
        assertNull(deliver(pushService(), ""));
    }

    @Test
    public void twoAnnouncementsPushedInARowEachOpenTheirOwn() {
        CustomerPushService push = pushService();
        Intent target = null;
        for (int id = 1; id <= 2; id++) {
            // Both messages post under the same notification id, yet each must carry its own
            // announcement id.
            Notification n = deliver(push, "{\"title\":\"公告\",\"id\":\"80001\",\"objectId\":" + id + "}");
            target = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(id, target.getIntExtra("announceId", -1));
        }
        // The target is the second message's, so the title expected is announcement 2's.
        AnnounceDetailActivity announce = start(AnnounceDetailActivity.class, target);
        await("the announcement", () -> text(announce, R.id.tv_announce_title).equals("关于启用新版考勤制度的通知"));
    }

    @Test
    public void pushOfALoginElsewhereLeadsToTheLoginHint() {
        // Push id 1030 ends the session on the spot and opens the login hint.
        deliver(pushService(), "{\"title\":\"下线通知\",\"id\":\"1030\"}");
        assertFalse(AuthManager.INSTANCE.isLogin(app));
        assertTrue(open() instanceof LoginHintDialogActivity);
    }

    @Test
    @Config(instrumentedPackages = "pl.droidsonroids.gif", shadows = ShadowGifInfoHandle.class)
    public void birthdayGreetingOnTheFirstOpenOfTheDay() {
        // A birthday 28 years ago today, so the greeting shows on opening the main screen.
        server.store().user(5).birth = LocalDate.now().minusYears(28).toString();
        main("13800000005");
        // The greeting is started three seconds after the main screen opens.
        later(3000);
        BirthActivity birth = open();
        tap(birth.findViewById(R.id.iv_close));
        assertTrue(birth.isFinishing());

        // A second open on the same day must not greet again.
        main("13800000005");
        later(3000);
        assertFalse("once a day", started(BirthActivity.class));
    }

    @Test
    public void noGreetingOnOtherDays() {
        // The birthday falls tomorrow, so no greeting today.
        server.store().user(5).birth = LocalDate.now().minusYears(28).plusDays(1).toString();
        main("13800000005");
        later(3000);
        assertFalse(started(BirthActivity.class));
    }
}
