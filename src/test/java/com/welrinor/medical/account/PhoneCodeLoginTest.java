/*
 * Covers LoginMainActivity: the order of its input checks, registering an unknown number through
 * SetPassWordActivity and the profile wizard, signing in a known number by login code, and the
 * agreement and privacy links on three screens. For an unknown phone the server issues a
 * "registration" code and the flow goes on to SetPassWordActivity with from=0. For a number the
 * server already has, it issues a "login" code and the flow goes straight to MainActivity. Results
 * are checked on the fake server, in MyApplication and in the shared preferences.
 */
package com.welrinor.medical.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LoginMainActivity: sign up a new phone through SetPassWordActivity, or sign in a known one by SMS code; links. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCodeLoginTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void checksComeBeforeAnyRequest() throws Exception {
        // The checks run in this order, each only toasting: agreement not ticked, phone empty,
        // phone too short, code too short, and a code when none was requested.
        LoginMainActivity a = open(LoginMainActivity.class, null);
        tap(a, R.id.tv_code);
        assertEquals(a.getString(R.string.toast_pwd_argue), ((TextView) ShadowToast.getLatestToast().getView()).getText());
        tap(a, R.id.radio_agree);
        tap(a, R.id.tv_code);
        assertEquals(a.getString(R.string.toast_input_phone), toast());
        // Seven digits fail the phone length check, and "12" later fails the code length check.
        type(a, R.id.ed_phone, "1380013");
        tap(a, R.id.tv_code);
        assertEquals(a.getString(R.string.toast_phone_length), toast());
        type(a, R.id.ed_code, "12");
        tap(a, R.id.tv_next);
        assertEquals(a.getString(R.string.toast_code_length), toast());
        type(a, R.id.ed_phone, newPhone());
        type(a, R.id.ed_code, "1234");
        tap(a, R.id.tv_next);
        // A well-formed phone and code, with no code requested for them, asks for a new code.
        assertEquals(a.getString(R.string.toast_input_new_code), toast());
    }

    @Test
    public void newPhoneSetsPasswordRegistersAndEndsLoggedInThroughTheProfileWizard() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone();
        LoginMainActivity a = open(LoginMainActivity.class, null);
        tap(a, R.id.radio_agree);
        type(a, R.id.ed_phone, phone);
        tap(a, R.id.tv_code);
        until(() -> server.code(phone, "registration") != null);
        // The button leaving its get-code label shows the countdown has started; a second tap
        // during it only says a code was already sent.
        until(() -> !text(a, R.id.tv_code).equals(a.getString(R.string.login_main_get_code))); // the countdown runs
        tap(a, R.id.tv_code);
        assertEquals(a.getString(R.string.toast_infor_sent), toast());
        type(a, R.id.ed_code, server.code(phone, "registration"));
        tap(a, R.id.tv_next);

        Intent toPassword = next(a, SetPassWordActivity.class);
        // from=0 marks the sign-up path, where from=1 is the change made from settings.
        assertEquals(0, toPassword.getIntExtra("from", -1));
        SetPassWordActivity set = open(SetPassWordActivity.class, toPassword);
        type(set, R.id.ed_pwd, "abc12");
        tap(set, R.id.layout_arguement);
        shadowOf(set.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        tap(set, R.id.tv_next);
        ImportInforActivity wizard = follow(set, ImportInforActivity.class);
        assertEquals("abc12", server.user(phone).password);
        assertEquals("abc12", SharedPreferencesUtils.getParam(set, "passWord", ""));
        tap(wizard, R.id.rb_other_sex_female);
        // Picking female in the wizard reaches the server at once as the user's gender attribute;
        // skipping then ends the wizard on MainActivity, logged in.
        until("the answer on the server", () -> "女".equals(server.user(phone).attrs.get("gender")));
        tap(wizard, R.id.tv_skip);
        next(wizard, MainActivity.class);
        assertTrue(MyApplication.getInstance().ismIsLogin());
        assertEquals(server.user(phone).id, MyApplication.getInstance().getUserId_2());
        assertEquals(true, SharedPreferencesUtils.getParam(set, "isLogin", false));

        // The same intent opened again, now that the phone exists, does not overwrite the
        // password: the server keeps "abc12" and the screen returns to LoginMainActivity with the
        // task cleared.
        SetPassWordActivity again = open(SetPassWordActivity.class, toPassword); // existing user
        tap(again, R.id.radio_check);
        type(again, R.id.ed_pwd, "other1");
        tap(again, R.id.tv_next);
        assertTrue((next(again, LoginMainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("abc12", server.user(phone).password);
    }

    @Test
    public void knownPhoneGetsALoginCodeAndSignsIn() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone(), id = server.addUser(phone, "pass1");
        LoginMainActivity a = open(LoginMainActivity.class, null);
        tap(a, R.id.radio_agree);
        type(a, R.id.ed_phone, phone);
        tap(a, R.id.tv_code); // "Phone exist": asks a login code instead
        until(() -> server.code(phone, "login") != null);
        String code = server.code(phone, "login");
        // Types a code sure to be wrong: "1111" if the real one is "0000", otherwise "0000".
        type(a, R.id.ed_code, code.equals("0000") ? "1111" : "0000");
        tap(a, R.id.tv_next);
        // The wrong code's toast is the request name followed by the server's message.
        untilToast("netUerLoginByCode:Code error");
        type(a, R.id.ed_code, code);
        tap(a, R.id.tv_next);
        next(a, MainActivity.class);
        assertEquals(id, MyApplication.getInstance().getUserId_2());
        // The session token is also saved under "token" in the preferences.
        assertEquals(MyApplication.getInstance().getmToken(), SharedPreferencesUtils.getParam(a, "token", ""));
        assertNotNull(MyApplication.getInstance().getmToken());
    }

    @Test
    public void agreementAndPrivacyLinksOpenTheirScreens() throws Exception {
        // All three screens are opened first, then each must open AgreementActivity and
        // PrivacyActivity from its two links.
        for (Activity a : new Activity[]{open(LoginMainActivity.class, null), open(PwdLoginActivity.class, null),
                open(SetPassWordActivity.class, null)}) {
            tap(a, R.id.tv_agreement);
            follow(a, AgreementActivity.class);
            tap(a, R.id.tv_privacy);
            follow(a, PrivacyActivity.class);
        }
    }
}
