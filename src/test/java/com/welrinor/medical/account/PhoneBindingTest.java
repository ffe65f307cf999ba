/*
 * Tests changing or adding the signed-in account's phone through VerifyActivity and
 * VerifyActivity2. It also tests that the code countdown on VerifyActivity2 and BindPhoneActivity
 * stops updating once the screen is closed. Both binding tests log in through Ui.login, request a
 * "bind" code from the fake server and type it back. They then check that the new number now
 * belongs to the same user id on the server.
 */
package com.welrinor.medical.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.util.PopWindowUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.welrinor.medical.Screens.*;
import static com.welrinor.medical.account.Ui.login;
import static org.junit.Assert.*;

/** Settings → VerifyActivity → VerifyActivity2: change the account's phone, or add one ("new"); BindPhoneActivity's countdown. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void changesToANumberBoundElsewhereAfterConfirming() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone(), other = newPhone(), id = server.addUser(phone, "pass12");
        // The second number already belongs to another user, which drives the code request into
        // the already-bound case that the popup confirms.
        server.addUser(other, "pass12");
        login(phone, "pass12");
        VerifyActivity verify = open(VerifyActivity.class, new Intent().putExtra("phone", phone));
        // The current phone is shown with its middle four digits hidden, e.g. 13800138000 becomes
        // 138****8000.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(verify, R.id.tv_phone));
        // VerifyActivity only lets the user on when the number typed in the first box is the
        // account's own phone.
        type(verify, R.id.ed_code_1, other);
        tap(verify, R.id.tv_next);
        assertEquals(verify.getString(R.string.toast_phone_error), toast());
        type(verify, R.id.ed_code_1, phone);
        tap(verify, R.id.tv_next);

        VerifyActivity2 a = follow(verify, VerifyActivity2.class);
        type(a, R.id.ed_phone, other);
        tap(a, R.id.tv_code);
        PopWindowUtils popup = PopWindowUtils.getInstante();
        until(() -> a.getWindow().getAttributes().alpha == 0.5f); // "Phone binded": the popup asks
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_ok).performClick(); // again with confirm=1
        until(() -> server.code(other, "bind") != null);
        type(a, R.id.ed_code, server.code(other, "bind"));
        tap(a, R.id.tv_next);
        until(a::isFinishing);
        // After the change the server gives the number the first user's id, moving it away from
        // the account that held it.
        assertEquals(id, server.user(other).id);
    }

    @Test
    public void addsAPhone() throws Exception {
        FakeServer server = TestServer.get();
        String phone = newPhone(), added = newPhone(), id = server.addUser(phone, "pass12");
        login(phone, "pass12");
        // The "new" extra opens the screen to add a phone rather than replace one.
        VerifyActivity2 a = open(VerifyActivity2.class, new Intent().putExtra("phone", "new"));
        type(a, R.id.ed_phone, added);
        tap(a, R.id.tv_code);
        until(() -> server.code(added, "bind") != null);
        type(a, R.id.ed_code, server.code(added, "bind"));
        tap(a, R.id.tv_next);
        untilToast(a.getString(R.string.toast_set_seccuss));
        // Unlike the change path, adding a phone toasts success and leaves the screen open.
        assertFalse(a.isFinishing());
        assertEquals(id, server.user(added).id);
    }

    /** A code is asked for, then next is tapped, which starts the countdown again; closing the screen stops it. */
    @Test
    public void aCountdownStartedTwiceStopsWithTheScreen() throws Exception {
        // Only a signed-in session is needed; the codes typed are never checked by the server
        // before the countdown is looked at.
        logIn(newPhone());
        for (ActivityController<? extends Activity> screen : Arrays.asList(
                controller(VerifyActivity2.class, new Intent().putExtra("phone", "new")), controller(BindPhoneActivity.class, null))) {
            Activity a = screen.get();
            type(a, R.id.ed_phone, newPhone());
            tap(a, R.id.tv_code);
            type(a, R.id.ed_code, "1234");
            tap(a, R.id.tv_next);
            TextView label = a.findViewById(R.id.tv_code);
            // The label is read once after closing and again after 1.3 s of real time. Any
            // countdown still ticking would change the text, and the screen's class name tells
            // which of the two screens failed.
            screen.close();
            idle(100);
            String shown = label.getText().toString();
            Thread.sleep(1300);
            idle(100);
            assertEquals(a.getClass().getSimpleName(), shown, label.getText().toString());
        }
    }
}
