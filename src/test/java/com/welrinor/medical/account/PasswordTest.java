/*
 * Exercises the password screens against the fake server: signing in with a wrong and then the
 * right password, recovering a forgotten password with a resent four-box code, and changing the
 * password from the settings path. Each test adds its own user with a phone from newPhone and
 * walks the screens with the Screens helpers. It then checks the password stored on the server, or
 * the app's user id and saved preferences.
 */
package com.welrinor.medical.account;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welrinor.medical.Screens.*;
import static com.welrinor.medical.account.Ui.login;
import static org.junit.Assert.*;

/** Password login (also issue 4's own test), forgotten password, and changing it from Settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void passwordLoginShowsTheServersMessageThenSignsIn() throws Exception {
        String phone = newPhone(), id = TestServer.get().addUser(phone, "right1");
        PwdLoginActivity a = open(PwdLoginActivity.class, null);
        EditText pwd = a.findViewById(R.id.ed_pwd);
        // After one tap of the eye the field is masked and after two it shows plain text; the
        // state before any tap is not checked here.
        tap(a, R.id.im_eye);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(a, R.id.im_eye);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        tap(a, R.id.radio_agree);
        type(a, R.id.ed_count, phone);
        tap(a, R.id.tv_next);
        // With the agreement ticked and a phone typed but no password, next only warns and sends
        // nothing.
        assertEquals(a.getString(R.string.toast_input_pwd), toast());
        type(a, R.id.ed_pwd, "wrong1");
        tap(a, R.id.tv_next);
        // A wrong password brings back the server's own message as the toast.
        untilToast("Password error");
        type(a, R.id.ed_pwd, "right1");
        tap(a, R.id.tv_next);
        next(a, MainActivity.class);
        assertEquals(id, MyApplication.getInstance().getUserId_2());
        // A successful sign-in stores the typed password under the "passWord" preference, which
        // the settings change test relies on.
        assertEquals("right1", SharedPreferencesUtils.getParam(a, "passWord", ""));
    }

    /** ForgetPwdActivity → InputCodeActivity (resend after the countdown) → ResetPwdActivity → LoginMainActivity. */
    @Test
    public void recoversThePasswordWithAResentCode() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone();
        server.addUser(phone, "old123");
        PwdLoginActivity login = open(PwdLoginActivity.class, null);
        tap(login, R.id.tv_forget);
        ForgetPwdActivity forget = follow(login, ForgetPwdActivity.class);
        type(forget, R.id.ed_name, phone);
        tap(forget, R.id.tv_next);

        InputCodeActivity input = follow(forget, InputCodeActivity.class);
        assertTrue(text(input, R.id.tv_send_phone).endsWith(phone));
        String again = input.getString(R.string.other_send_time_again);
        // Letting 60 s pass runs the resend countdown out, after which the label must read the
        // send-again text.
        idle(60_000);
        assertEquals(again, text(input, R.id.tv_send_again));
        tap(input, R.id.tv_send_again);
        until(() -> !text(input, R.id.tv_send_again).equals(again)); // a new code, and the countdown again
        // The code is read after the resend, so it is the one the server issued last. Each digit
        // goes into its own box, and typing the fourth alone, with no tap, leads on to
        // ResetPwdActivity.
        String code = server.code(phone, "recover");
        int[] boxes = {R.id.ed_code_1, R.id.ed_code_2, R.id.ed_code_3, R.id.ed_code_4};
        for (int i = 0; i < 4; i++) type(input, boxes[i], code.substring(i, i + 1));

        ResetPwdActivity reset = follow(input, ResetPwdActivity.class);
        type(reset, R.id.ed_pwd, "new1234");
        tap(reset, R.id.tv_next);
        next(reset, LoginMainActivity.class);
        assertEquals("new1234", server.user(phone).password);
    }

    /** SetPassWordActivity from=1: the server checks the old password kept in the preferences. */
    @Test
    public void changesThePasswordOfTheSignedInUser() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone();
        server.addUser(phone, "old123");
        login(phone, "old123");
        SetPassWordActivity a = open(SetPassWordActivity.class, new Intent().putExtra("from", 1));
        type(a, R.id.ed_pwd, "new");
        tap(a, R.id.tv_next);
        // "new" has three characters and is refused for length before any request.
        assertEquals(a.getString(R.string.toast_pwd_length), toast());
        type(a, R.id.ed_pwd, "new123");
        tap(a, R.id.radio_check);
        // A wrong stored value makes the server refuse the change, showing that the old password
        // sent comes from the preferences, not from the screen.
        SharedPreferencesUtils.setParam(a, "passWord", "stale1");
        tap(a, R.id.tv_next);
        untilToast("Password error");
        SharedPreferencesUtils.setParam(a, "passWord", "old123");
        tap(a, R.id.tv_next);
        // Success restarts LoginMainActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes this
        // screen.
        assertTrue((next(a, LoginMainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        assertEquals("new123", server.user(phone).password);
    }
}
