package com.welrinor.medical.activity;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.util.PopWindowUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    /** Runs the main looper until the activity starts another one (network replies arrive from other threads). */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstStartAsksConsentThenOpensThreeTabsAndNextStartGoesStraightOn() throws Exception {
        TestServer.get();
        FlashActivity first = Robolectric.buildActivity(FlashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        PopWindowUtils popup = PopWindowUtils.getInstante();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_ok).performClick();

        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(3, ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabCount());

        FlashActivity second = Robolectric.buildActivity(FlashActivity.class).setup().get();
        Intent again = nextStarted(second);
        assertFalse(popup.isShowing());
        assertNotNull(again);
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }
}
