/*
 * Checks the launch screen's first-run consent flow: with the test server running, the first
 * FlashActivity shows the PopWindowUtils popup, and accepting it starts MainActivity with a
 * three-tab bottom bar. A second FlashActivity then goes straight to MainActivity without the
 * popup. closeAll after each test closes every screen opened, so no test inherits another's
 * activities.
 */
package com.welrinor.medical.activity;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.util.PopWindowUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void firstStartAsksConsentThenOpensThreeTabsAndNextStartGoesStraightOn() throws Exception {
        TestServer.get();
        FlashActivity first = open(FlashActivity.class, null);
        // 1500 ms of looper time gives the popup time to appear before it is checked.
        idle(1500);
        PopWindowUtils popup = PopWindowUtils.getInstante();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_ok).performClick();

        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = open(MainActivity.class, main);
        assertEquals(3, ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabCount());

        FlashActivity second = open(FlashActivity.class, null);
        next(second, MainActivity.class);
        // This is the same popup instance as the first start, so its being hidden shows the second
        // start did not ask again.
        assertFalse(popup.isShowing());
    }
}
