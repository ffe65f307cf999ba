/*
 * Drives the e-mail sign-up and sign-in screens, the password eye on both, and the phone screen's
 * slide bar through Robolectric, against the fake server from TestServer. The sign-up test
 * registers an address, reads the code the server issued for it, then signs in again with the same
 * password. It checks that the second session has a new token but the same user id.
 */
package com.welrinor.medical.account;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.server.FakeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.*;

/** The screens nothing opens yet: e-mail sign-up and sign-in, their password fields, slide to verify. */
@RunWith(RobolectricTestRunner.class)
public class EmailScreensTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void registersAndSignsInByEmail() throws Exception {
        FakeServer server = TestServer.get();
        // TestServer.get keeps one server for every test in a sandbox, so the address is built
        // from newPhone rather than fixed.
        String email = "u" + newPhone() + "@example.com";
        EmailRegisterActivity reg = open(EmailRegisterActivity.class, null);
        tap(reg, R.id.tv_next);
        // With nothing typed, next only warns that a code is needed.
        assertEquals(reg.getString(R.string.toast_input_code), toast());
        type(reg, R.id.ed_count, email);
        tap(reg, R.id.tv_code);
        // The code is requested asynchronously, so the test waits until the server holds a
        // registration code for this address before typing it.
        until(() -> server.code(email, "registration") != null);
        type(reg, R.id.ed_code, server.code(email, "registration"));
        type(reg, R.id.ed_pwd, "mail12");
        tap(reg, R.id.tv_next);
        next(reg, ImportInforActivity.class);
        // The sign-up token is kept so the later sign-in can be shown to issue a different one.
        String signUpToken = MyApplication.getInstance().getmToken();
        assertNotNull(signUpToken);
        assertEquals(server.user(email).id, MyApplication.getInstance().getUserId_2());

        EmailLoginActivity login = open(EmailLoginActivity.class, null);
        type(login, R.id.ed_count, email);
        type(login, R.id.ed_pwd, "mail12");
        tap(login, R.id.tv_next);
        next(login, MainActivity.class);
        assertNotEquals(signUpToken, MyApplication.getInstance().getmToken());
        assertEquals(server.user(email).id, MyApplication.getInstance().getUserId_2());
    }

    @Test
    public void passwordsStartMaskedAndTheEyeShowsThem() {
        // Both screens must start masked, show the password after one tap of the eye and mask it
        // again after a second.
        for (Class<? extends Activity> type : Arrays.asList(EmailLoginActivity.class, EmailRegisterActivity.class)) {
            Activity a = open(type, null);
            EditText pwd = a.findViewById(R.id.ed_pwd);
            assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
            tap(a, R.id.im_eye);
            assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
            tap(a, R.id.im_eye);
            assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void slideToVerifyNeedsTheWholeWay() throws Exception {
        RegisterByPhoneActivity a = open(RegisterByPhoneActivity.class, new Intent().putExtra("phone", "13800138000"));
        assertEquals(a.getString(R.string.register_phone_send) + "13800138000", text(a, R.id.tv_send_phone));
        SeekBar bar = a.findViewById(R.id.sb_progress);
        // Half way must spring back to 0; only a drag to the full width leaves the bar at 100 and
        // shows the toast.
        drag(bar, 0.5f);
        assertEquals(0, bar.getProgress());
        drag(bar, 1f);
        assertEquals(100, bar.getProgress());
        assertEquals("滑动到最右", toast());
    }

    /**
     * Sends down, move and up 10 ms apart; to is the fraction of the bar's width where the finger
     * stops, e.g. 0.5 on a 200 px bar ends at x = 100.
     */
    private static void drag(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        // The press lands on the thumb's current centre: its bounds' centre shifted right by the
        // left padding and back by the thumb offset.
        float y = bar.getHeight() / 2f, x = bar.getThumb().getBounds().centerX() + bar.getPaddingLeft() - bar.getThumbOffset();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }
}
