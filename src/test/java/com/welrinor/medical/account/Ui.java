package com.welrinor.medical.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welrinor.medical.R;
import com.welrinor.medical.activity.MainActivity;
import com.welrinor.medical.activity.PwdLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests do with the screens: open, type, tap, and run the main looper until a reply is handled. */
final class Ui {
    static String newPhone() {
        return "138" + (10000000 + new Random().nextInt(90000000));
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /**
     * Destroys the screens a test opened (which removes their windows), so the countdown timers they leave running
     * on their own threads touch no window while a later test runs.
     */
    static void closeAll() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper (replies come from the io threads) until the condition holds. */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static void untilToast(String text) throws Exception {
        until(() -> text.equals(toast()));
    }

    /** Waits until the activity starts another one, checks that it is the expected screen and returns its intent. */
    static Intent next(Activity a, Class<? extends Activity> expected) throws Exception {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Opens the screen the activity started. */
    static <T extends Activity> T follow(Activity a, Class<T> type) throws Exception {
        return open(type, next(a, type));
    }

    /** Logs in through the password screen. */
    static void login(String phone, String password) throws Exception {
        PwdLoginActivity login = open(PwdLoginActivity.class, null);
        type(login, R.id.ed_count, phone);
        type(login, R.id.ed_pwd, password);
        tap(login, R.id.radio_agree);
        tap(login, R.id.tv_next);
        next(login, MainActivity.class);
    }
}
