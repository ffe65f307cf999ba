/*
 * Robolectric tests of the personal centre (bottom tab 2 of MainActivity) and the screens it leads
 * to. personalTab builds MainActivity through a controller, selects the tab and waits for
 * tv_phone, and returns the controller so a test can pause and resume it. The tests check the
 * masked phone and then the server-held nickname and avatar, that each entry starts its screen,
 * the logged-out prompt in the stored language, the message list's day headers, and the help,
 * service, about and clause screens.
 */
package com.welrinor.medical.user;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import static com.welrinor.medical.Screens.*;
import static com.welrinor.medical.user.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre tab and the information screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    /**
     * The controller is returned rather than the activity, so callers can drive its lifecycle.
     */
    static ActivityController<MainActivity> personalTab() throws Exception {
        ActivityController<MainActivity> c = controller(MainActivity.class, null);
        ((TabLayout) c.get().findViewById(R.id.bottom_tab_layout)).getTabAt(2).select();
        // tv_phone is looked up until it exists, since the tab's view is attached only after the
        // selection takes effect.
        until(() -> c.get().findViewById(R.id.tv_phone) != null);
        return c;
    }

    @Test
    public void loggedInShowsNameAndAvatarAndEachEntryOpensItsScreen() throws Exception {
        String phone = logIn(newPhone());
        ActivityController<MainActivity> c = personalTab();
        MainActivity main = c.get();
        // The masked phone keeps the first three characters and everything from the eighth on:
        // 12300001234 becomes 123****1234.
        until(() -> text(main, R.id.tv_phone).equals(phone.substring(0, 3) + "****" + phone.substring(7)));
        String avatar = "http://127.0.0.1:" + TestServer.get().port() + "/files/none.jpg";
        // Attributes set on the server after the first load appear only once the screen asks
        // again; the pause and resume below lead to that, and the nickname then replaces the
        // masked phone.
        attrs(phone).put("nickname", "小明");
        attrs(phone).put("avatar", avatar);
        c.pause().resume();
        until(() -> text(main, R.id.tv_phone).equals("小明"));
        // The avatar check compares image requests, so it matches by the avatar URL rather than by
        // what was drawn.
        assertTrue(((PipelineDraweeController) ((SimpleDraweeView) main.findViewById(R.id.im_photo)).getController())
                .isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(avatar).build()));

        // entries and screens are paired by index, so tv_look must open MyDeviceActivity.
        int[] entries = {R.id.layout_edit, R.id.layout_message, R.id.layout_device, R.id.tv_look, R.id.layout_about,
                R.id.layout_quset, R.id.layout_help, R.id.layout_clause, R.id.layout_set};
        Class<?>[] screens = {UserInforActivity.class, MessageListActivity.class, MyBLEDeviceActivity.class,
                MyDeviceActivity.class, AboutActivity.class, CustomerServiceActivity.class, HelpCenterActivity.class,
                PrivacyActivity.class, SetActivity.class};
        // Earlier starts are cleared so each started() call reads exactly the screen its own click
        // opened.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
    }

    @Test
    public void loggedOutShowsLogInPromptInStoredLanguage() throws Exception {
        // Logged out in the default language, the login layout is hidden, and the tv_tologin
        // prompt leads to LoginMainActivity.
        MyApplication.getInstance().setmIsLogin(false);
        MainActivity main = personalTab().get();
        assertEquals(View.GONE, main.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_tologin_en).getVisibility());
        tap(main, R.id.tv_tologin);
        next(main, LoginMainActivity.class);

        // The language is read when the tab is built, so a new personalTab is needed to see the
        // English prompt.
        SharedPreferencesUtils.setParam(main, "language", "en");
        main = personalTab().get();
        assertEquals(View.GONE, main.findViewById(R.id.tv_tologin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_tologin_en).getVisibility());
    }

    @Test
    public void messagesShowDayHeadersAndOpenDetails() throws Exception {
        MessageListActivity list = open(MessageListActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.recycle_list);
        // Rows 0 and 2 show a day header and detail link and row 1 does not, so rows 0 and 2 begin
        // a day and row 1 falls under row 0's.
        until(() -> rows.getChildCount() == 3);
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE}; // the day header and the detail link alike
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i], rows.getChildAt(i).findViewById(R.id.tv_day).getVisibility());
            assertEquals(shown[i], rows.getChildAt(i).findViewById(R.id.layout_detail).getVisibility());
        }
        rows.getChildAt(0).findViewById(R.id.layout_detail).performClick();
        // The started intent is passed to open so the detail screen gets the message's extras.
        Activity detail = open(MessageDetailActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("系统升级", text(detail, R.id.tv_content_title));
        assertEquals("2020-03-10 19:30:00", text(detail, R.id.tv_content_time));
        assertTrue(text(detail, R.id.tv_content_value).startsWith("今天我们进行了系统升级"));
    }

    @Test
    public void helpServiceAboutAndClauseScreens() throws Exception {
        assertTrue(((SubsamplingScaleImageView) open(HelpCenterActivity.class, null).findViewById(R.id.im_help)).hasImage());
        Activity service = open(CustomerServiceActivity.class, null);
        tap(service, R.id.tv_callphone);
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the custome_phone_value string with a tel: scheme; ACTION_DIAL
        // only fills in the dialer.
        assertEquals(Uri.parse("tel:" + service.getString(R.string.custome_phone_value)), dial.getData());

        Activity about = open(AboutActivity.class, null);
        assertEquals("2.2.3", text(about, R.id.tv_version));
        tap(about, R.id.tv_service);
        assertEquals(AgreementActivity.class.getName(), started(about));
        tap(about, R.id.tv_privacy);
        assertEquals(PrivacyActivity.class.getName(), started(about));
        WebView page = open(ClauseActivity.class, null).findViewById(R.id.web_view);
        // The clause page loads a fixed agreement URL in its WebView.
        assertEquals("http://api.provider.example:8081/agreement.html", shadowOf(page).getLastLoadedUrl());
    }
}
