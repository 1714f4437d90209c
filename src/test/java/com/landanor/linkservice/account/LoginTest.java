/*
 * Drives the app's entry screens end to end: splash, guide, login, company sign-up, password
 * recovery and the forced return to login. Each step works the real screens by taps and clock
 * moves, then takes the activity the app started next and starts it as the system would. Tests
 * check both what the screens show and what the shared server recorded: tokens, registrations,
 * codes and passwords. Order matters throughout: the splash delay must pass before the next screen
 * opens, and a verification code must be fetched before it can be typed.
 */
package com.landanor.linkservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.app.AuthManager;
import com.landanor.linkservice.ui.base.LoginHintDialogActivity;
import com.landanor.linkservice.ui.guide.GuideActivity;
import com.landanor.linkservice.ui.guide.SplashActivity;
import com.landanor.linkservice.ui.login.CompanyRegisterActivity;
import com.landanor.linkservice.ui.login.CompanyRegisterLicenseActivity;
import com.landanor.linkservice.ui.login.LoginActivity;
import com.landanor.linkservice.ui.login.RecoverPasswordActivity;
import com.landanor.linkservice.ui.login.UserAgreementActivity;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.utils.SharedPreferencesUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;

/** The launcher, the guide, logging in, signing up, recovering a password and the forced re-login. */
public class LoginTest extends AccountTest {
    /**
     * The phone used for sign-up; the wrong-code test expects no user with it afterwards, so it
     * must not already be in the server's store.
     */
    private static final String NEW_PHONE = "13900000009";

    // region steps

    /** Starts the app from its launcher and opens what the splash leads to after its 1.5 s. */
    private <T extends Activity> T launch() {
        // Every launch goes through the splash; what it starts next depends on the first-run flag
        // and on whether a user is logged in.
        Activity splash = start(SplashActivity.class);
        // 1400 ms is 100 ms short of the splash delay, so the next assertion checks the splash has
        // not left too early.
        later(1400);
        assertFalse("the splash waits 1.5 s", splash.isFinishing());
        // The last 100 ms brings the clock to exactly 1500 ms, when the splash must finish.
        later(100);
        assertTrue(splash.isFinishing());
        // The caller's expected type picks T; if a different screen was started, the cast fails
        // with ClassCastException in the caller.
        return open();
    }

    private LoginActivity loginScreen() {
        // Clearing the first-run flag makes the splash go to login instead of the guide.
        SharedPreferencesUtils.setIsAppFirstIn(app, false);
        return launch();
    }

    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private void confirm(FragmentActivity screen, String tag) {
        // Looks the dialog up by its fragment tag; if no dialog with that tag is showing, this
        // yields null and the next line throws.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        tap(dialog.getView().findViewById(R.id.tv_sure));
    }

    /** Turns the guide's pages to the last one and taps it. */
    private void finishGuide(GuideActivity guide) {
        ViewPager pager = guide.findViewById(R.id.view_pager);
        // The loop below assumes exactly four pages, so this check guards it.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // Each page turn gets a second so the pager finishes moving before the next one.
            later(1000);
        }
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so position 3 is the last page, created once the pager reached it.
        Fragment last = guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":3");
        tap(last.getView().findViewById(R.id.fl_root));
        assertTrue(guide.isFinishing());
    }

    /** Taps the fetch link and returns the code the server sent to the phone. */
    private String fetchCode(Activity screen, String phone) {
        tap(screen.findViewById(R.id.tv_fetch_verification_code));
        // The fetch only counts as sent once this toast shows, after the server replied.
        await("the code", () -> "验证码已发送".equals(toast()));
        // The link stays disabled after sending, which keeps it from requesting a second code.
        assertFalse(screen.findViewById(R.id.tv_fetch_verification_code).isEnabled());
        // Reads the server's record of the code rather than anything the screen shows.
        return server.lastCode(phone);
    }

    private static String otherCode(String code) {
        // Adds one modulo a million and pads to six digits, so the result is always a different
        // six-digit code: "999999" becomes "000000" and "012345" becomes "012346".
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    /** Fills the sign-up's first step, with the code sent or another, and goes on to the licence. */
    private CompanyRegisterLicenseActivity registerFirstStep(boolean sentCode) {
        LoginActivity login = loginScreen();
        tap(login.findViewById(R.id.tv_register));
        CompanyRegisterActivity step1 = open();
        type(step1, R.id.et_company_legal_name, "赵敏");
        type(step1, R.id.et_company_phone, NEW_PHONE);
        type(step1, R.id.et_company_password, "778899");
        // Everything but the company name is filled first, so the first Next tap must stop on the
        // empty-field toast and start no screen.
        String code = fetchCode(step1, NEW_PHONE);
        // A wrong code still passes this step; only the server rejects it at registration.
        type(step1, R.id.et_company_verification_code, sentCode ? code : otherCode(code));
        tap(step1.findViewById(R.id.tv_to_next));
        assertEquals("a required field left empty", "请输入公司名称", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(step1, R.id.et_company_name, "西溪数码有限公司");
        tap(step1.findViewById(R.id.tv_to_next));
        return open();
    }

    /** Taps the licence, chooses the gallery there and picks the one picture in it. */
    private void pickLicence(CompanyRegisterLicenseActivity step2) throws Exception {
        // Writes a 40 by 30 PNG into the public Pictures folder, so the gallery has exactly one
        // picture to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "licence.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(step2.findViewById(R.id.iv_business_license));
        DialogFragment sheet = (DialogFragment) step2.getSupportFragmentManager().findFragmentByTag("BottomAlertDialog");
        tap(sheet.getView().findViewById(R.id.tv_choose));
        // Peek leaves the pick intent queued, so open() can still start the gallery; the same
        // intent is needed below to hand back the result.
        Intent pick = shadowOf(app).peekNextStartedActivity();
        Activity gallery = open();
        // The gallery's root view: its list sits at child 0 and the control tapped to confirm the
        // choice at child 2.
        ViewGroup content = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) content.getChildAt(0)).performItemClick(null, 0, 0);
        tap(content.getChildAt(2));
        // Robolectric does not carry results between activities, so the gallery's result is handed
        // to the licence screen by hand, paired with the original request.
        shadowOf(step2).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        later(20);
    }

    private RecoverPasswordActivity recoverScreen() {
        LoginActivity login = loginScreen();
        tap(login.findViewById(R.id.tv_forget_password));
        RecoverPasswordActivity recover = open();
        // A seeded user whose password is "123456", as the recovery tests assert afterwards.
        type(recover, R.id.et_phone, "13800000005");
        return recover;
    }

    // endregion

    @Test
    public void firstRunShowsTheGuideOnceThenLoginOrMain() {
        // With the first-run flag left at its default, the splash opens the guide; finishing it
        // leads to login and clears the flag.
        finishGuide(launch());
        assertTrue(open() instanceof LoginActivity);
        assertFalse(SharedPreferencesUtils.getIsAppFirstIn(app));

        assertTrue("no guide on the second start", launch() instanceof LoginActivity);
        // Once logged in, later launches skip login and go straight to the main screen.
        login("13800000003");
        assertTrue("logged in: straight to the main screen", launch() instanceof MainActivity);
    }

    @Test
    public void guideLeadsToMainWhenLoggedIn() {
        // Logged in before the guide, so its last page leads to main instead of login.
        login("13800000003");
        finishGuide(launch());
        assertTrue(open() instanceof MainActivity);
    }

    @Test
    public void logInAcceptingTheAgreementAndThePasswordIsRemembered() {
        LoginActivity login = loginScreen();
        type(login, R.id.et_login_phone, "13800000003");
        type(login, R.id.et_login_password, "123456");
        EditText password = login.findViewById(R.id.et_login_password);
        // 0x81 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD (0x01 | 0x80); 0x91 swaps in
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90), so each tap on the eye toggles between the
        // two.
        assertEquals(0x81, password.getInputType());
        tap(login.findViewById(R.id.iv_login_password_cipher));
        assertEquals("the eye shows the password", 0x91, password.getInputType());
        tap(login.findViewById(R.id.iv_login_password_cipher));
        assertEquals(0x81, password.getInputType());

        assertFalse(((CheckBox) login.findViewById(R.id.cb_agreement)).isChecked());
        // With the agreement unchecked, login first shows the "agreement" dialog; confirming it
        // accepts and goes on to log in.
        tap(login.findViewById(R.id.tv_login));
        confirm(login, "agreement");
        await("the main screen", login::isFinishing);
        assertTrue(open() instanceof MainActivity);
        assertTrue(AuthManager.INSTANCE.isLogin(app));
        // The server's token map holds user ids as values; 3 is the user behind this phone.
        assertTrue(server.store().tokens.containsValue(3));

        AuthManager.INSTANCE.quitLogin(app);
        // After logout the stored password must be present but not readable as plain text.
        String kept = app.getSharedPreferences("user_data", 0).getString("user_password", "");
        assertFalse("kept encrypted", kept.isEmpty() || kept.contains("123456"));
        // A fresh login screen must refill the phone and password and keep the agreement ticked.
        LoginActivity again = loginScreen();
        assertEquals("13800000003", text(again, R.id.et_login_phone));
        assertEquals("123456", text(again, R.id.et_login_password));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_agreement)).isChecked());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = loginScreen();
        // Ticking the box first means no agreement dialog comes between the tap and the request.
        tap(login.findViewById(R.id.cb_agreement));
        type(login, R.id.et_login_phone, "13800000003");
        type(login, R.id.et_login_password, "654321");
        tap(login.findViewById(R.id.tv_login));
        await("the server's message", () -> "用户名或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(AuthManager.INSTANCE.isLogin(app));
        // A failed login starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readTheAgreement() throws Exception {
        LoginActivity login = loginScreen();
        tap(login.findViewById(R.id.tv_user_agreement));
        UserAgreementActivity agreement = open();
        WebView page = agreement.findViewById(R.id.web_view);
        // The agreement page comes from the test server, and its HTTP fetch checks that the page
        // is served with the expected title.
        assertEquals(server.url() + "/xieyi.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("<title>示例服务协议</title>"));
    }

    @Test
    public void registerACompany() throws Exception {
        CompanyRegisterLicenseActivity step2 = registerFirstStep(true);
        // Registering without a licence is refused on the screen itself, so the toast shows at
        // once, with no wait.
        tap(step2.findViewById(R.id.tv_to_register));
        assertEquals("请添加营业执照", toast());
        pickLicence(step2);
        tap(step2.findViewById(R.id.tv_to_register));
        await("the registration", () -> "注册成功".equals(toast()));
        assertTrue(open() instanceof LoginActivity);

        // The server records each registration's form fields; the licence field holds the uploaded
        // file's name.
        Map<String, String> registration = server.store().registrations.get(0);
        assertEquals("西溪数码有限公司", registration.get("companyName"));
        assertEquals("赵敏", registration.get("name"));
        assertTrue(registration.get("licenses").contains("licence.png"));
        assertEquals("778899", server.store().userByPhone(NEW_PHONE).password);
    }

    @Test
    public void registrationWithAWrongCodeIsRefused() throws Exception {
        // The code typed is wrong, so the server refuses the registration and stores neither a
        // user nor a registration.
        CompanyRegisterLicenseActivity step2 = registerFirstStep(false);
        pickLicence(step2);
        tap(step2.findViewById(R.id.tv_to_register));
        await("the server's message", () -> "验证码错误".equals(toast()));
        assertNull(server.store().userByPhone(NEW_PHONE));
        assertTrue(server.store().registrations.isEmpty());
    }

    @Test
    public void recoverThePasswordWithTheSmsCode() {
        RecoverPasswordActivity recover = recoverScreen();
        String code = fetchCode(recover, "13800000005");
        type(recover, R.id.et_password, "abc12345");
        type(recover, R.id.et_password_repeat, "abc12345");
        tap(recover.findViewById(R.id.tv_submit));
        // Submitting without a code is refused on the screen before any request.
        assertEquals("请输入验证码", toast());
        type(recover, R.id.et_verification_code, code);
        tap(recover.findViewById(R.id.tv_submit));
        await("the reset", recover::isFinishing);
        assertEquals("重置密码成功", toast());
        assertEquals("abc12345", server.store().userByPhone("13800000005").password);
    }

    @Test
    public void recoveryRefusesAWrongCodeOrAMismatch() {
        RecoverPasswordActivity recover = recoverScreen();
        String code = fetchCode(recover, "13800000005");
        type(recover, R.id.et_password, "abc12345");
        type(recover, R.id.et_password_repeat, "abc12345");
        // First a wrong code is refused; then the right code with a mismatched repeat is refused
        // too, and the password stays unchanged.
        type(recover, R.id.et_verification_code, otherCode(code));
        tap(recover.findViewById(R.id.tv_submit));
        await("the server's message", () -> "验证码错误".equals(toast()));
        type(recover, R.id.et_verification_code, code);
        type(recover, R.id.et_password_repeat, "abc1234");
        tap(recover.findViewById(R.id.tv_submit));
        await("the server's message", () -> "两次输入的密码不一致".equals(toast()));
        assertFalse(recover.isFinishing());
        assertEquals("123456", server.store().userByPhone("13800000005").password);
    }

    /** A call answered with 1001, 1030 or 900001 opens the login hint, which logs out and leads to Login. */
    @Test
    public void endedSessionLeadsBackToLogin() {
        // Code 1001 is closed with the hint's enter button, the other two with back; both ways
        // must log out and lead to login.
        int[] codes = {1001, 1030, 900001};
        for (int code : codes) {
            // Logs in again on each pass, because the pass before ended the session.
            login("13800000003");
            // The next findCompanySwitch call made on opening the main screen is answered with
            // this error code and message.
            server.failNext("findCompanySwitch", code, "账号在其他设备登录" + code);
            start(MainActivity.class);
            // Waits until a start is queued, without taking it off, so open() below can start it.
            await("the login hint", () -> shadowOf(app).peekNextStartedActivity() != null);
            LoginHintDialogActivity hint = open();
            assertEquals("账号在其他设备登录" + code, text(hint, R.id.tv_content_message));
            if (code == 1001) tap(hint.findViewById(R.id.enter_tv));
            else hint.onBackPressed();
            assertTrue(hint.isFinishing());
            assertFalse(AuthManager.INSTANCE.isLogin(app));
            assertTrue(open() instanceof LoginActivity);
        }
    }
}
