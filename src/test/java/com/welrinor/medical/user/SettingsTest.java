/*
 * Robolectric tests of SetActivity, the settings screen: most tests log in with a fresh phone
 * number, open the screen through the Session and Screens helpers, wait with until for text that
 * arrives later, tap views, and then check the text shown or the Intent the screen started, read
 * through its shadow. The user record is edited through attrs to reach an account with no phone.
 * FakeWeChat is set as MyApplication.mWxApi for the binding test, and a TherapyDevice is connected
 * before logging out. The language test stores its choice in SharedPreferences and reopens screens
 * after each change, and closeScreens runs closeAll after every test.
 */
package com.welrinor.medical.user;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.*;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.device.TherapyDevice;
import com.welrinor.medical.util.PopWindowUtils;
import com.welrinor.medical.util.SharedPreferencesUtils;
import com.welrinor.medical.util.Utils;
import com.welrinor.medical.wechat.FakeWeChat;
import com.welrinor.medical.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import static com.welrinor.medical.Screens.*;
import static com.welrinor.medical.user.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings: bound phone and WeChat, password and phone screens, language, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void showsPhoneAndWechatAndOpensPasswordAndPhoneScreens() throws Exception {
        String phone = logIn(newPhone());
        SetActivity screen = open(SetActivity.class, null);
        // The shown number keeps the first three characters and those from index 7 on, with ****
        // between them: 13812345678 is shown as 138****5678.
        until(() -> text(screen, R.id.tv_phone).equals(phone.substring(0, 3) + "****" + phone.substring(7)));
        // With no WeChat name on the account, the WeChat row shows the other_bind string.
        assertEquals(screen.getString(R.string.other_bind), text(screen, R.id.tv_wx));
        tap(screen, R.id.tv_pwd);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetPassWordActivity.class.getName(), name(next));
        // getIntExtra falls back to 0, so a password screen started without from=1 fails here.
        assertEquals(1, next.getIntExtra("from", 0));
        tap(screen, R.id.tv_phone);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), name(next));
        // With a phone bound, tapping the phone row starts VerifyActivity and passes the current
        // number.
        assertEquals(phone, next.getStringExtra("phone"));

        // Taking the phone off the user and giving it a WeChat name makes a newly opened screen
        // show the other case: the WeChat name, other_bind on the phone row, and VerifyActivity2
        // with phone "new".
        attrs(phone).remove("customerPhone");
        attrs(phone).put("customerWx", "微信用户");
        SetActivity unbound = open(SetActivity.class, null);
        until(() -> text(unbound, R.id.tv_wx).equals("微信用户"));
        assertEquals(unbound.getString(R.string.other_bind), text(unbound, R.id.tv_phone));
        tap(unbound, R.id.tv_phone);
        next = shadowOf(unbound).getNextStartedActivity();
        assertEquals(VerifyActivity2.class.getName(), name(next));
        assertEquals("new", next.getStringExtra("phone"));
    }

    @Test
    public void bindsThenUnbindsWechat() throws Exception {
        String phone = logIn(newPhone());
        // This is set before the screen opens, so the bind started by tapping tv_wx goes through
        // FakeWeChat.
        MyApplication.mWxApi = new FakeWeChat(MyApplication.getInstance());
        SetActivity screen = open(SetActivity.class, null);
        until(() -> text(screen, R.id.tv_phone).contains("****"));
        tap(screen, R.id.tv_wx);
        follow(screen, WXEntryActivity.class);
        until(() -> text(screen, R.id.tv_wx).startsWith("微信用户"));
        // A bind leaves an openid on the server's user, and the unbind below must clear it.
        assertNotNull(TestServer.get().user(phone).openid);

        tap(screen, R.id.tv_wx);
        // Unbinding waits for confirmation in the PopWindowUtils popup; clicking its tv_ok
        // confirms it.
        PopWindowUtils.getInstante().getContentView().findViewById(R.id.tv_ok).performClick();
        until(() -> text(screen, R.id.tv_wx).equals(screen.getString(R.string.other_bind)));
        assertNull(TestServer.get().user(phone).openid);

        // a second bind, first left in WeChat with no code and then tried again, takes its one code once
        tap(screen, R.id.tv_wx);
        next(screen, WXEntryActivity.class);
        tap(screen, R.id.tv_wx);
        follow(screen, WXEntryActivity.class);
        until(() -> text(screen, R.id.tv_wx).startsWith("微信用户"));
        // The sleep and idle leave time for a late second use of the code, so a missing "Code
        // used" toast does not just mean the check ran too early.
        Thread.sleep(300);
        idle(100);
        assertFalse(ShadowToast.showedToast("Code used"));
    }

    @Test
    public void languageIsStoredAndScreensShowItAndReadItsFiles() throws Exception {
        SetActivity set = open(SetActivity.class, null);
        assertEquals("简体中文", text(set, R.id.tv_language));
        tap(set, R.id.tv_language);
        ProfileTest.pick(2);
        assertEquals("en", SharedPreferencesUtils.getParam(set, "language", ""));
        Intent restart = shadowOf(set).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), name(restart));
        // getFlags must be exactly CLEAR_TASK with NEW_TASK, so the app restarts on a fresh task
        // in the new language.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertEquals("English", text(open(SetActivity.class, null), R.id.tv_language));

        // the text file each screen reads: the English one for "en", the Chinese one for both Chinese
        Class<?>[] screens = {AboutActivity.class, AgreementActivity.class, PrivacyActivity.class};
        // files[l][s] is the file for languages[l] and screens[s]: "en" with PrivacyActivity
        // expects 13.txt.
        String[][] files = {{"9.txt", "11.txt", "13.txt"}, {"6.txt", "12.txt", "10.txt"}, {"6.txt", "12.txt", "10.txt"}};
        String[] languages = {"en", "zh", "zh_TW"}, titles = {"About us", "关于我们", "關於我們"};
        for (int l = 0; l < 3; l++) {
            SharedPreferencesUtils.setParam(set, "language", languages[l]);
            for (int s = 0; s < 3; s++) {
                Activity screen = open(screens[s].asSubclass(Activity.class), null);
                assertEquals(Utils.getAssetsString(set, files[l][s]), text(screen, R.id.tv_content));
                // The title is read through the screen's own resources, so it shows which locale
                // the screen used: "zh_TW" expects 關於我們.
                assertEquals(titles[l], screen.getString(R.string.title_about));
            }
        }
    }

    @Test
    public void logOutClearsSessionDisconnectsDevicesOpensLogIn() throws Exception {
        logIn(newPhone());
        MyApplication app = MyApplication.getInstance();
        // connectGATT is called on this service, so the test waits until the service exists after
        // login.
        until(() -> app.getmService() != null);
        TherapyDevice device = TherapyDevice.inRange("C0:FF:EE:00:00:07", "Therapy");
        app.getmService().connectGATT(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(device.mac));
        until(device::isConnected);

        SetActivity screen = open(SetActivity.class, null);
        tap(screen, R.id.tvlogin_out);
        Intent next = next(screen, LoginMainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(screen.isFinishing());
        assertFalse(app.ismIsLogin());
        assertNull(app.getmToken());
        // The defaults differ from the expected values (true for isLogin and "x" for the keys), so
        // a key that is missing rather than reset fails.
        assertEquals(false, SharedPreferencesUtils.getParam(app, "isLogin", true));
        for (String key : new String[]{"token", "userId", "userName"}) assertEquals("", SharedPreferencesUtils.getParam(app, key, "x"));
        // Logging out must also close the GATT connection made above.
        assertFalse(device.isConnected());
    }
}
