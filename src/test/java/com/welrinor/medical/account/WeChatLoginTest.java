/*
 * Drives WeChat login with FakeWeChat set as MyApplication.mWxApi, so tapping the WeChat icon
 * hands over to WXEntryActivity, which asks the fake server and opens BindPhoneActivity or
 * MainActivity. tapWeChat installs FakeWeChat and taps the icon. weChatLogin goes on through the
 * entry screen to the bind screen. The openid test swaps the server, through TestServer.offline,
 * for one that answers every request with an empty token element. It checks that both the login
 * path and the settings' bind path show the error toast and hide the progress dialog.
 */
package com.welrinor.medical.account;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.wechat.FakeWeChat;
import com.welrinor.medical.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.*;

/**
 * WeChat login: LoginMainActivity → WeChat (stubs/wechat) → WXEntryActivity → BindPhoneActivity (bind, or skip); a token
 * step that gives no openid, at login and at the settings' bind.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void withoutWeChatTheAppSaysItIsNotInstalled() {
        // No FakeWeChat is installed here, so the WeChat tap only toasts that WeChat is missing,
        // and the e-mail icon only says it is in development.
        LoginMainActivity a = open(LoginMainActivity.class, null);
        tap(a, R.id.radio_agree);
        tap(a, R.id.im_wechat);
        assertEquals(a.getString(R.string.toast_insert_wechat), toast());
        tap(a, R.id.im_email);
        assertEquals(a.getString(R.string.toast_develepment), toast());
    }

    /** Opens the login screen, agrees to the terms and taps WeChat, which WeChat (stubs/wechat) is asked to answer. */
    private static LoginMainActivity tapWeChat() throws Exception {
        // Called so the server is started and the app's clients pointed at it before the first
        // request.
        TestServer.get();
        MyApplication.mWxApi = new FakeWeChat(RuntimeEnvironment.getApplication());
        LoginMainActivity a = open(LoginMainActivity.class, null);
        tap(a, R.id.radio_agree);
        tap(a, R.id.im_wechat);
        return a;
    }

    /** Signs in with WeChat as a new account, which has no phone yet. */
    static BindPhoneActivity weChatLogin() throws Exception {
        LoginMainActivity a = tapWeChat();
        // The entry screen must have finished itself after handing over to the bind screen.
        assertTrue(follow(a, WXEntryActivity.class).isFinishing());
        return follow(a, BindPhoneActivity.class);
    }

    @Test
    public void newWeChatAccountBindsAPhoneAndComesBackToIt() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone();
        BindPhoneActivity bind = weChatLogin();
        String token = MyApplication.getInstance().getmToken();
        assertNotNull(token);
        type(bind, R.id.ed_phone, phone);
        tap(bind, R.id.tv_code);
        until(() -> server.code(phone, "bind") != null);
        type(bind, R.id.ed_code, server.code(phone, "bind"));
        tap(bind, R.id.tv_next);
        next(bind, MainActivity.class);
        assertTrue(bind.isFinishing());
        assertEquals(MyApplication.getInstance().getUserId_2(), server.user(phone).id);
        // Binding stores the WeChat openid on the phone's server user, which is what lets the next
        // WeChat login land on this account.
        assertNotNull(server.user(phone).openid);

        // The same WeChat user signs in again: straight to the main screen, on the same account.
        LoginMainActivity again = open(LoginMainActivity.class, null);
        tap(again, R.id.radio_agree);
        tap(again, R.id.im_wechat);
        follow(again, WXEntryActivity.class);
        next(again, MainActivity.class);
        assertEquals(server.user(phone).id, MyApplication.getInstance().getUserId_2());
    }

    @Test
    public void bindingCanBeSkipped() throws Exception {
        BindPhoneActivity bind = weChatLogin();
        tap(bind, R.id.tv_skip);
        next(bind, MainActivity.class);
        assertTrue(bind.isFinishing());
    }

    @Test
    public void aLoginLeftInWeChatThenTriedAgainUsesItsCodeOnce() throws Exception {
        LoginMainActivity a = tapWeChat();
        next(a, WXEntryActivity.class); // the user leaves WeChat without agreeing: no code comes back
        tap(a, R.id.im_wechat);
        follow(a, WXEntryActivity.class);
        // After the retry reaches the bind screen, the wait and idle give any late reply time to
        // arrive; no "Code used" toast means the code was not sent a second time.
        follow(a, BindPhoneActivity.class);
        Thread.sleep(300);
        idle(100);
        assertFalse(ShadowToast.showedToast("Code used"));
    }

    @Test
    public void aTokenReplyWithoutOpenidTakesTheSpinnerDown() throws Exception {
        // Signing in lets SetActivity show the masked phone, which the test waits for before the
        // server is swapped.
        logIn(newPhone());
        MyApplication.mWxApi = new FakeWeChat(RuntimeEnvironment.getApplication());
        LoginMainActivity login = open(LoginMainActivity.class, null);
        SetActivity set = open(SetActivity.class, null);
        until(() -> text(set, R.id.tv_phone).contains("****"));
        // The expected toast is the request name followed by the app's system-error text.
        String error = "netGetOpenId:" + login.getString(R.string.toast_error_system);
        TestServer.offline("<getWxUserAccessTokenResponse/>", () -> { // a token reply with neither token nor openid
            tap(login, R.id.radio_agree);
            tap(login, R.id.im_wechat);
            follow(login, WXEntryActivity.class);
            untilToast(error);
            // The spinner shown for the token request must be down after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Clearing toasts makes the second untilToast wait for the bind path's own error, not
            // the one already shown.
            ShadowToast.reset();
            tap(set, R.id.tv_wx);
            follow(set, WXEntryActivity.class);
            untilToast(error);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
    }
}
