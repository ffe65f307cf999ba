package com.welrinor.medical;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrinor.medical.util.netutils.DataServce;
import com.welrinor.medical.util.netutils.Retrofit;
import com.welrinor.medical.util.netutils.bean.UerLoginXML;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do with the app's screens: open and close them, read, tap and type, and let the main looper run. */
public final class Screens {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the screen as Android does (created, started, resumed) and keeps its controller for closeAll. */
    public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /**
     * Destroys every screen opened since the last call (pause, stop, destroy, from wherever each one stands), which
     * removes their windows, so timers a screen left running on its own threads touch no window in a later test.
     * Every test class that opens screens calls it after each test.
     */
    public static void closeAll() {
        for (ActivityController<?> screen : opened) screen.close();
        opened.clear();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper for this long on its clock. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static void until(BooleanSupplier ok) throws InterruptedException {
        until("the condition", ok);
    }

    /** Runs the main looper in small steps (replies come from the io threads) until ok holds; fails after 20 s. */
    public static void until(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            idle(50);
            if (ok.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("waited 20 s for " + what);
            Thread.sleep(10);
        }
    }

    public static void untilToast(String text) throws InterruptedException {
        until("toast " + text, () -> text.equals(toast()));
    }

    /** Waits until the screen starts another one, checks that it is the expected screen and returns its intent. */
    public static Intent next(Activity screen, Class<? extends Activity> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        until("start of " + expected.getSimpleName(), () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Opens the screen the given one started. */
    public static <T extends Activity> T follow(Activity screen, Class<T> type) throws InterruptedException {
        return open(type, next(screen, type));
    }

    public static String newPhone() {
        return "138" + (10000000 + new Random().nextInt(90000000));
    }

    /** Adds this account (password 123456) to the server, logs it in with the app's client and keeps the session as the login screens do. */
    public static String logIn(String phone) throws Exception {
        TestServer.get().addUser(phone, "123456");
        UerLoginXML reply = Retrofit.create(DataServce.class).userLogin(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", phone).addFormDataPart("password", "123456").build()).toBlocking().first();
        MyApplication app = MyApplication.getInstance();
        app.setmIsLogin(true);
        app.setmToken(reply.getSecurityToken());
        app.setUserId(reply.getUserId());
        app.setUserName(phone);
        return phone;
    }
}
