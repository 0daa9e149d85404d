/*
 * Robolectric screen tests for account security: password recovery by SMS code or by security
 * question, forced and voluntary password changes, the security question, fingerprint pay, gesture
 * and fingerprint unlock, the language switch and the failure screen. Each test drives real
 * activities through ScreenTestBase's helpers against a fake server, and reads the server's
 * per-account state back to check results. Screens opened only after a server reply are reached
 * with followWhenStarted. The private helpers at the end locate views, dialogs and gesture dots
 * the way the screens lay them out.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.popwindow.SimplePopupWindow;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Password recovery, passwords, security question, pay and unlock settings, language (issue 9). */
public class AccountSecurityTest extends ScreenTestBase {

    @After
    public void letRequestsEnd() {
        waitForRequests();  // no answer of this test reaches the next one
    }

    @Test
    public void recoverBySmsCodeThenLogInWithTheNewPassword() {
        StartPage startPage = start(StartPage.class);
        // Waits for the start page's system-parameter request, then runs the clock 3 s so the
        // start page moves on to the login screen that follow returns.
        waitUntil(() -> server.calls().stream().anyMatch(c -> c.api.equals("GetSysParams")));
        runFor(3000);
        Login login = (Login) follow(startPage);
        type(login, R.id.login_usr_name, "zhangsan");
        click(login, R.id.login_forget_password);
        Activity step1 = follow(login);
        click(step1, R.id.find_password1_next);
        Activity sms = followWhenStarted(step1);
        // The recovery screen shows the account's phone number masked.
        assertEquals("138*****001", text(sms, R.id.find_pwd_by_sms_phone_num));
        click(sms, R.id.find_pwd_by_sms_send);
        // The send button turning disabled shows the code request went through. The code typed
        // next is the one the fake server holds for account 10001.
        waitUntil(() -> !sms.findViewById(R.id.find_pwd_by_sms_send).isEnabled());
        type(sms, R.id.find_pwd_by_sms_code, account("10001", "MsgCode"));
        click(sms, R.id.find_pwd_by_sms_confirm);
        Activity step3 = newPassword(follow(sms), "abc123");
        Activity success = followWhenStarted(step3);
        // closing the result closes the whole recovery flow, back to the login screen
        click(success, R.id.success_back);
        assertTrue(success.isFinishing() && step3.isFinishing() && sms.isFinishing() && step1.isFinishing());
        // The login screen is still open underneath and now accepts the new password.
        type(login, R.id.login_password, "abc123");
        click(login, R.id.login_bt);
        waitUntil(login::isFinishing);
        assertEquals("Main", startedScreen(login));
    }

    @Test
    public void recoverBySecurityQuestion() {
        Login login = start(Login.class);
        click(login, R.id.login_forget_password);
        Activity step1 = follow(login);
        type(step1, R.id.find_password1_id, "zhangsan");
        click(step1, R.id.find_password1_next);
        Activity byQuestion = follow(step1);
        click(byQuestion, R.id.password_protect_question);
        // Question 1 with this answer is refused. The answer stays in the field and is accepted
        // once question 0 is picked.
        pickQuestion(1);
        type(byQuestion, R.id.password_protect_answer, "李梅");
        click(byQuestion, R.id.password_protect_btn);
        waitForToast("密保问题或答案错误");

        click(byQuestion, R.id.password_protect_question);
        pickQuestion(0);
        assertEquals("您母亲的姓名是？", text(byQuestion, R.id.password_protect_question));
        click(byQuestion, R.id.password_protect_btn);
        Activity step3 = newPassword(followWhenStarted(byQuestion), "q1w2e3");
        click(followWhenStarted(step3), R.id.success_back);
        assertTrue(byQuestion.isFinishing() && step1.isFinishing());
        // The server's record for account 10001 now holds the new password.
        assertEquals("q1w2e3", account("10001", "Password"));
    }

    @Test
    public void defaultPasswordMustBeChangedAfterLogin() {
        // Logging in with this default password leads straight to the forced password change
        // screen.
        Activity force = follow(logIn("lisi", "888888"));
        type(force, R.id.reset_password_new, "newpass1");
        type(force, R.id.reset_password_confirm, "newpass2");
        click(force, R.id.reset_password_commit);
        // The mismatch is caught on the device, so the toast is already there without waiting.
        assertEquals(force.getString(R.string.different_password), lastToast());
        // the password set is the confirmed one, whatever spaces surround the entry
        type(force, R.id.reset_password_new, "newpass1 ");
        type(force, R.id.reset_password_confirm, "newpass1");
        click(force, R.id.reset_password_commit);
        waitUntil(force::isFinishing);
        // Both the server record and the local copy hold the new password, and the security
        // question screen follows.
        assertEquals("newpass1", account("10002", "Password"));
        assertEquals("newpass1", AppSettings.getPassword());
        assertEquals("PwdQuestionSet", startedScreen(force));
    }

    @Test
    public void changePassword() {
        Activity modify = fromSafeCenter(follow(logIn("zhangsan", "123456")), 0);
        type(modify, R.id.modify_password_old, "111111");
        type(modify, R.id.modify_password_new, "654321");
        type(modify, R.id.modify_password_confirm, "654320");
        click(modify, R.id.modify_password_complete);
        // The mismatched confirmation is caught before any request is sent. The wrong old password
        // is only caught by the server's reply, hence waitForToast.
        assertEquals(modify.getString(R.string.different_password), lastToast());
        type(modify, R.id.modify_password_confirm, "654321");
        click(modify, R.id.modify_password_complete);
        waitForToast("原密码错误");

        type(modify, R.id.modify_password_old, "123456");
        click(modify, R.id.modify_password_complete);
        Activity success = followWhenStarted(modify);
        assertEquals(modify.getString(R.string.modify_result), text(success, R.id.success_title));
        assertEquals("654321", AppSettings.getPassword());
        click(success, R.id.success_title_back);
        assertTrue(modify.isFinishing());
    }

    @Test
    public void setSecurityQuestionAfterLoginAndChangeItLater() {
        // This account has no security question yet, so login leads to setting one, and saving it
        // asks for the login password in a popup.
        Activity set = follow(logIn("wangwu", "666666"));
        click(set, R.id.password_protect_question);
        pickQuestion(2);
        type(set, R.id.password_protect_answer, "赵老师");
        click(set, R.id.password_protect_btn);
        enterPassword("000000");
        waitForToast("密码错误");
        click(set, R.id.password_protect_btn);
        enterPassword("666666");
        waitUntil(set::isFinishing);
        // Picking position 2 is stored on the server as QuestionID "3".
        assertEquals("3", account("10003", "QuestionID"));

        // The screen started after the question was set leads to the security centre, where item 1
        // is the question page.
        Activity protect = fromSafeCenter(follow(set), 1);
        click(protect, R.id.password_protect_question);
        pickQuestion(1);
        type(protect, R.id.password_protect_answer, "北京");
        click(protect, R.id.password_protect_btn);
        enterPassword("666666");
        waitUntil(protect::isFinishing);
        assertEquals(protect.getString(R.string.security_setting_success), text(follow(protect), R.id.success_msg));
        assertEquals("北京", account("10003", "Answer"));
    }

    @Test
    public void payByFingerprintOnAndOff() {
        Activity pay = fromSafeCenter(follow(logIn("zhangsan", "123456")), 2);
        CheckBox box = pay.findViewById(R.id.pay_setting_switch);
        // on: behind the password popup
        box.performClick();
        enterPassword("000000");
        waitForToast("密码错误");
        // A wrong password leaves the switch off.
        assertFalse(box.isChecked());
        box.performClick();
        enterPassword("123456");
        waitUntil(AppSettings::isPayFingerPrintEnabled);
        // off: behind a fingerprint check
        box.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntil(() -> !AppSettings.isPayFingerPrintEnabled());
        assertFalse(box.isChecked());
    }

    @Test
    public void unlockSettingsGestureOnModifyOffAndFingerprint() {
        Activity unlock = fromSafeCenter(follow(logIn("zhangsan", "123456")), 3);
        View row = unlock.findViewById(R.id.unlock_setting_shape_setting);
        CheckBox shapeSwitch = unlock.findViewById(R.id.unlock_setting_shape_switch);
        // on, but back without a pattern: the switch goes off again
        shapeSwitch.performClick();
        // Leaving the gesture screen with back, without drawing anything.
        follow(unlock).onBackPressed();
        waitUntil(() -> !shapeSwitch.isChecked());

        shapeSwitch.performClick();
        Activity locker = follow(unlock);
        draw(locker, 0, 1, 2, 5);
        // Drawing the same pattern twice sets the key, enables the gesture lock and shows the
        // modify row.
        draw(locker, 0, 1, 2, 5);
        assertEquals("0125", AppSettings.getShapeKey());
        assertTrue(AppSettings.isUnlockShapeEnabled());
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        locker = follow(unlock);
        // Modifying first asks for the current pattern, then for the new one twice.
        draw(locker, 0, 1, 2, 5);
        assertEquals(locker.getString(R.string.input_new_gesture), text(locker, R.id.shape_locker_prompt));
        draw(locker, 6, 7, 8, 5);
        draw(locker, 6, 7, 8, 5);
        assertEquals("6785", AppSettings.getShapeKey());

        shapeSwitch.performClick();
        assertFalse(AppSettings.isUnlockShapeEnabled());
        assertEquals(View.GONE, row.getVisibility());
        // The fingerprint unlock switch toggles its setting with no further check.
        click(unlock, R.id.unlock_setting_finger_switch);
        assertTrue(AppSettings.isUnlockFingerPrintEnabled());
        click(unlock, R.id.unlock_setting_finger_switch);
        assertFalse(AppSettings.isUnlockFingerPrintEnabled());
    }

    @Test
    public void gestureLockSetUnlockAndFiveWrongTriesGoToLogin() {
        logIn("zhangsan", "123456");
        // The locker's mode 2 sets a pattern; mode 3 verifies it.
        Activity set = start(ShapeLocker.class, locker(2));
        // Three dots is below the pad's four-dot minimum.
        draw(set, 0, 4, 8);
        assertEquals(set.getString(R.string.point_at_least), text(set, R.id.shape_locker_prompt));
        draw(set, 0, 3, 6, 7);
        draw(set, 0, 3, 6, 8);
        assertEquals(set.getString(R.string.inconsistent_twice), text(set, R.id.shape_locker_prompt));
        // After a mismatch the pad still keeps the first entry, so drawing it again completes the
        // setting.
        draw(set, 0, 3, 6, 7);

        Activity lock = start(ShapeLocker.class, locker(3));
        draw(lock, 0, 3, 6, 7);
        assertTrue(lock.isFinishing());

        lock = start(ShapeLocker.class, locker(3));
        // Four wrong tries leave one; the prompt joins the error text, the remaining count and the
        // unit.
        for (int i = 0; i < 4; i++) {
            draw(lock, 1, 2, 5, 8);
        }
        assertEquals(lock.getString(R.string.gesture_error) + 1 + lock.getString(R.string.times),
                text(lock, R.id.shape_locker_prompt));
        // The fifth try, even with only two dots, ends at the login screen with the user logged
        // out and the gesture lock turned off.
        draw(lock, 1, 2);
        assertEquals("Login", startedScreen(lock));
        assertFalse(AppSettings.isLoggedIn() || AppSettings.isUnlockShapeEnabled());
    }

    @Test
    public void fingerprintLock() {
        logIn("zhangsan", "123456");
        Activity lock = start(FingerprintVerify.class);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(lock.isFinishing());

        lock = start(FingerprintVerify.class);
        // A lockout error logs the user out and returns to the login screen.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        assertEquals("Login", startedScreen(lock));
        assertFalse(AppSettings.isLoggedIn());
    }

    // 在解锁页取消指纹验证: 解锁页留着, 指纹解锁仍开着, 点图标再验证
    @Test
    public void cancellingTheFingerprintLockKeepsTheLock() {
        AppSettings.setUnlockFingerPrint(true);
        Activity lock = start(FingerprintVerify.class);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        assertFalse(lock.isFinishing());
        assertTrue(AppSettings.isUnlockFingerPrintEnabled());
        click(lock, R.id.fingerprint_verify_retry);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(lock.isFinishing());
    }

    // 用户名前后带空格: 找回密码页显示去掉空格的名字
    @Test
    public void recoveryTakesAUserNameWithSpaces() {
        Activity step1 = start(FindPassword1.class,
                new Intent(RuntimeEnvironment.getApplication(), FindPassword1.class).putExtra("IDNo", " zhangsan "));
        assertEquals("zhangsan", text(step1, R.id.find_password1_id));
    }

    // 服务器版本 5.1.9 早于 5.1.20.0115: 密保问题用旧接口取
    @Test
    public void olderServerTakesTheOldQuestionRequest() {
        // The fake server reports an older version, which selects the old question request.
        server.state().sys().set("Version", "5.1.9.1230");
        Activity protect = fromSafeCenter(follow(logInFromSplash()), 1);
        click(protect, R.id.password_protect_question);
        pickQuestion(1);
        assertEquals(1, served("GetPasswordQuestion"));
        assertEquals(0, served("GetQuestionNew"));
    }

    // 服务器的问题表为空: 只取一次, 提示没有问题
    @Test
    public void emptyQuestionTableIsAskedOnce() {
        Activity set = follow(logIn("wangwu", "666666"));
        synchronized (server.state()) {
            // Empties the question table while holding the state's lock.
            server.state().all("question").clear();
        }
        click(set, R.id.password_protect_question);
        waitForToast(set.getString(R.string.no_question));
        // Only one request is made, and the empty list then shows as the toast.
        assertEquals(1, served("GetPasswordQuestion"));
    }

    @Test
    public void switchToEnglishThenAbout() {
        // Builds Main from the intent the login screen started, so Main has its normal lifecycle
        // and can receive the language screen's result.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                shadowOf(logIn("zhangsan", "123456")).getNextStartedActivity()).setup();
        Activity language = fromMine(main.get(), R.id.mine_language);
        click(language, R.id.change_language_english);
        click(language, R.id.change_language_confirm);
        assertEquals(2, AppSettings.getLanguage());
        // Delivers the language screen's OK result to Main. Idling the main looper then runs the
        // queued work that recreates Main.
        shadowOf(main.get()).receiveResult(language.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Main is made again in English
        Activity about = fromMine(main.get(), R.id.mine_about);
        assertEquals("Security", text(main.get(), R.id.mine_safe));
        assertEquals("About", text(about, R.id.title_text));
        assertTrue(text(about, R.id.about_version).endsWith("5.1.20.0930"));
    }

    @Test
    public void failedScreenShowsItsMessageAndClosesTheObservingScreens() {
        Activity step1 = start(FindPassword1.class);
        type(step1, R.id.find_password1_id, "zhangsan");
        click(step1, R.id.find_password1_next);
        // Starts the failure screen directly on top of step1.
        new ActivityHelper(step1).startFailedActivity("支付结果", "支付失败");
        Activity failed = follow(step1);
        assertEquals("支付结果", text(failed, R.id.failed_title));
        assertEquals("支付失败", text(failed, R.id.failed_msg));
        click(failed, R.id.failed_back);
        // Closing the failure screen also finishes the screen it was started from.
        assertTrue(failed.isFinishing() && step1.isFinishing());
    }

    private static Activity followWhenStarted(Activity from) {
        // Waits because the next screen is started only once the server has replied.
        waitUntil(() -> startedScreen(from) != null);
        return follow(from);
    }

    private static Activity newPassword(Activity step3, String password) {
        type(step3, R.id.find_password3_new, password);
        type(step3, R.id.find_password3_again, password);
        click(step3, R.id.find_password3_submit);
        return step3;
    }

    // Main's "mine" page, then one of its entries
    private static Activity fromMine(Activity main, int entry) {
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(2, false);
        // The pager was moved to page 2 without animation just before, so the entry is on screen
        // to click.
        click(main, entry);
        return follow(main);
    }

    // the security centre's items: 0 password, 1 security question, 2 pay, 3 unlock
    private static Activity fromSafeCenter(Activity main, int item) {
        Activity safeCenter = fromMine(main, R.id.mine_safe);
        ((ListView) safeCenter.findViewById(R.id.safe_center_list)).performItemClick(null, item, item);
        return follow(safeCenter);
    }

    private static void waitForToast(String text) {
        waitUntil(() -> text.equals(lastToast()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickQuestion(int position) {
        // Waits for the question popup, which is shown only after the question list arrives.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SimplePopupWindow
                && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.simple_popup_window_list);
        list.performItemClick(null, position, position);
    }

    private static void enterPassword(String password) {
        // The password popup is the latest dialog shown.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.password_popup_input)).setText(password);
        popup.findViewById(R.id.password_popup_confirm).performClick();
    }

    private String account(String accNum, String key) {
        // Holds the state object's lock while reading, as the other state accesses in these tests
        // do.
        synchronized (server.state()) {
            return server.state().account(accNum).s(key);
        }
    }

    private static Intent locker(int mode) {
        // The "isModify" extra selects the locker's mode; the tests use 2 to set a pattern and 3
        // to verify one.
        return new Intent(RuntimeEnvironment.getApplication(), ShapeLocker.class).putExtra("isModify", mode);
    }

    // draws a gesture over the locker's dots (0-8, row by row)
    private static void draw(Activity locker, int... dots) {
        View view = locker.findViewById(R.id.shape_locker_view);
        // Recomputes the dot centres the same way GesturePwdView.onSizeChanged does.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2;
        float top = (view.getHeight() - cell * 3) / 2;
        // Sends one event more than there are dots: a down on the first dot, a move for each
        // further dot, and an up on the last dot again. Dots 0, 1, 2, 5 give down@0, move@1,
        // move@2, move@5, up@5.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < dots.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    left + cell * (dot % 3) + cell / 2, top + cell * (dot / 3) + cell / 2, 0));
        }
    }
}
