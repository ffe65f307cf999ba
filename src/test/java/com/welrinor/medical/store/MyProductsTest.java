/*
 * Drives the product screens against the test server. The first test fills a user's product list
 * on the server, then checks that MyDeviceActivity lists it by type tab and by search, deletes one
 * product through a row's swipe menu and opens AllDeviceActivity from the add button. The second
 * checks AllDeviceActivity's paging, category colours and search, then opens a product's detail,
 * adds the product and follows to a fresh detail screen showing it. Screens helpers open screens,
 * tap views and wait, and closeAll runs after each test.
 */
package com.welrinor.medical.store;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.AllDeviceActivity;
import com.welrinor.medical.activity.MyDeviceActivity;
import com.welrinor.medical.activity.StoreDeviceDetailActivity;
import com.welrinor.medical.server.FakeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProductsTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void myProductsListByTypeSearchDeleteAndAdd() throws Exception {
        FakeServer server = TestServer.get();
        logIn("13900000001");
        // The server holds product ids: 101 and 102 come back as the two acupuncture names, and
        // 201 as the cosmetology one.
        server.user("13900000001").products.addAll(Arrays.asList("101", "102", "201"));
        MyDeviceActivity mine = open(MyDeviceActivity.class, null);
        RecyclerView list = mine.findViewById(R.id.recycle_list);
        // Nothing is tapped first, so the acupuncture tab is what the screen shows on opening.
        Run.until("acupuncture products", list, () -> Run.names(list).equals(Arrays.asList("脉冲理疗仪 P1", "脉冲理疗仪 P2 颈椎款")));
        tap(mine, R.id.layout_cosmetology);
        Run.until("cosmetology products", list, () -> Run.names(list).equals(Arrays.asList("医美导入仪 M1")));
        tap(mine, R.id.layout_acupuncture);
        Run.until("acupuncture products", list, () -> Run.names(list).size() == 2);
        EditText search = mine.findViewById(R.id.ed_search);
        search.setText("颈椎");
        // The search starts from the editor action, not from typing, so the text alone changes
        // nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Run.until("search result", list, () -> Run.names(list).equals(Arrays.asList("脉冲理疗仪 P2 颈椎款")));

        // The first child of the only row's swipe_right menu is the one whose click deletes the
        // row.
        ViewGroup menu = list.getChildAt(0).findViewById(R.id.swipe_right);
        menu.getChildAt(0).performClick();
        until("row deleted", () -> list.getAdapter().getItemCount() == 0);
        // Deleting the neck model removed 102 on the server, and the remaining ids keep their
        // order.
        assertEquals(Arrays.asList("101", "201"), server.user("13900000001").products);

        tap(mine, R.id.tv_add);
        assertEquals(AllDeviceActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the start's screen: a page of five fits, so the list's end shows at once
    public void allProductsPagesFiltersSearchesAndAddsOne() throws Exception {
        FakeServer server = TestServer.get();
        logIn("13900000002");
        AllDeviceActivity all = open(AllDeviceActivity.class, null);
        RecyclerView list = all.findViewById(R.id.recycle_list);
        // A count of nine means the second page has joined the first, and non-empty names mean
        // rows are laid out without scrolling, which the screen size in the Config allows.
        Run.until("page 2 below page 1, unscrolled", list, () -> list.getAdapter().getItemCount() == 9 && Run.names(list).size() > 0);
        assertEquals("脉冲理疗仪 P1", text(list.getChildAt(0), R.id.tv_name));
        tap(all, R.id.tv_cosmetology);
        // Tapping a category turns it color_main and puts tv_all back to color_text_content.
        assertEquals(all.getColor(R.color.color_main), ((TextView) all.findViewById(R.id.tv_cosmetology)).getCurrentTextColor());
        assertEquals(all.getColor(R.color.color_text_content), ((TextView) all.findViewById(R.id.tv_all)).getCurrentTextColor());
        Run.until("cosmetology products", list, () -> Run.names(list).equals(Arrays.asList("医美导入仪 M1", "医美射频仪 M2", "医美眼部理疗仪 M3")));
        EditText search = all.findViewById(R.id.ed_search);
        search.setText("射频");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Run.until("search result", list, () -> Run.names(list).equals(Arrays.asList("医美射频仪 M2")));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(all).getNextStartedActivity();
        // Rows opened from this screen pass the type alldevice, and with it the detail screen
        // shows layout_add.
        assertEquals("alldevice", open.getStringExtra("type"));
        StoreDeviceDetailActivity detail = open(StoreDeviceDetailActivity.class, open);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_add).getVisibility());
        // This waits for the detail reply to fill the product id before add is tapped.
        until("detail", () -> !detail.getMTid().isEmpty());
        tap(detail, R.id.layout_add);
        // 202 is the server id of the product just added, the M2 radio-frequency device.
        until("added", () -> server.user("13900000002").products.contains("202"));
        untilToast("success");
        Run.imagesArrived(detail);
        StoreDeviceDetailActivity again = follow(detail, StoreDeviceDetailActivity.class); // shows the product just added
        assertTrue(detail.isFinishing()); // in place of this screen
        until("detail again", () -> text(again, R.id.tv_name).equals("医美射频仪 M2"));
        Run.imagesArrived(again);
    }
}
