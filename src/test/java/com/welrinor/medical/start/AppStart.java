package com.welrinor.medical.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.device.TherapyDevice;
import com.welrinor.medical.wechat.FakeWeChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host for the app under Robolectric. MyApplication is created first (Robolectric does
 * that from the manifest), then the manifest's launcher intent is started, with the app pointed at the replacement
 * back end (stubs/server, started here on a free loopback port) and WeChat played by stubs/wechat; the main looper
 * runs, every activity the app starts is launched in turn, and each screen reached is saved as a PNG under screens/
 * and named on stdout.
 * -Dstart.devices=N (1 or 2) puts that many therapy devices in range (stubs/device).
 * -Dstart.taps=id1,id2 taps those views (by id name, in any window) one after another, as a person would.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final File out = new File(System.getProperty("start.screens", "../screens"));
    private int shot;
    private ActivityController<? extends Activity> controller;
    private Activity current;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        System.out.println("back end (stubs/server) on port " + TestServer.get().port());
        MyApplication.mWxApi = new FakeWeChat(app);
        int devices = Integer.getInteger("start.devices", 0);
        for (int i = 1; i <= devices; i++) {
            TherapyDevice.inRange("C4:7E:0D:10:00:0" + i, "PulsePhysi-0" + i);
            System.out.println("device in range: PulsePhysi-0" + i + " (stubs/device)");
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            View view = find(app.getResources().getIdentifier(tap.trim(), "id", app.getPackageName()));
            System.out.println("tap " + tap + (view == null ? ": not on screen" : ""));
            if (view != null) {
                view.performClick();
                settle();
            }
        }
    }

    /** Launches what the intent names, lets the looper run, and follows the activities the app starts. */
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (controller != null) {
            controller.pause().stop();
            if (current.isFinishing()) controller.destroy();
        }
        controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        settle();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        shoot();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        }
    }

    private View find(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    /** Draws every window (the activity, then popups and dialogs centred over it) into one PNG. */
    private void shoot() throws Exception {
        View decor = current.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        if (w == 0 || h == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            boolean activityWindow = ((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (!window.isShown() || window.getWidth() == 0 || (activityWindow && window != decor)) continue;
            canvas.save();
            if (window != decor) canvas.translate((w - window.getWidth()) / 2f, (h - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        String name = String.format("%02d-%s.png", ++shot, current.getClass().getSimpleName());
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("shown: " + current.getClass().getSimpleName() + " -> screens/" + name);
    }
}
