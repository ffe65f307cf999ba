/*
 * Robolectric tests of the store tab inside MainActivity. One walks the paged product list, the
 * category switches, searching within a category and opening a detail. The other takes the server
 * offline and expects the system error toast for both a category switch and a search. Both select
 * bottom tab 1, wait until StoreFragment fills home_container, and then use Run.until so each
 * check runs on a settled list.
 */
package com.welrinor.medical.store;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.MainActivity;
import com.welrinor.medical.activity.StoreDeviceDetailActivity;
import com.welrinor.medical.activity.fragment.StoreFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the start's screen
    public void storeTabListsPagesSearchesByTabAndOpensADetail() throws Exception {
        // Used below to check that the first row's Fresco image points at the test server.
        String host = "http://127.0.0.1:" + TestServer.get().port();
        MainActivity home = open(MainActivity.class, null);
        ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabAt(1).select();
        // The fragment is not swapped in at once, so this polls until the container holds
        // StoreFragment.
        until("store tab", () -> home.getFragmentManager().findFragmentById(R.id.home_container) instanceof StoreFragment);
        View store = home.getFragmentManager().findFragmentById(R.id.home_container).getView();
        RecyclerView list = store.findViewById(R.id.recycle_list); // the device tab's list has the same id
        // At least five items plus visible rows means the first page is both in the adapter and
        // laid out.
        Run.until("first page", list, () -> list.getAdapter().getItemCount() >= 5 && Run.names(list).size() > 0);
        View first = list.getChildAt(0);
        assertEquals("脉冲理疗仪 P1", text(first, R.id.tv_name));
        assertEquals("深圳", text(first, R.id.tv_position_value));
        // The controller's string form contains the requested URI, so a substring check is enough;
        // the message shows the full text on failure.
        String image = String.valueOf(((SimpleDraweeView) first.findViewById(R.id.im_photo)).getController()); // Fresco
        assertTrue(image, image.contains(host + "/files/products/101/avatar.png"));

        // Scrolling well past the screen's 640dp height brings the list's end into view, which
        // asks for page 2; the adapter must then hold exactly 6 items.
        list.scrollBy(0, 5000);
        Run.until("page 2 below page 1", list, () -> list.getAdapter().getItemCount() == 6);
        list.scrollBy(0, 5000); // shows the end again, which asks for a third page
        Run.until("the end of the list", list, () -> Run.names(list).contains("脉冲理疗仪 P5 双通道"));
        List<String> end = Run.names(list);
        // The last visible row must be the final product, showing the list ends with it.
        assertEquals("脉冲理疗仪 P5 双通道", end.get(end.size() - 1));

        EditText search = store.findViewById(R.id.ed_search);
        // The category switch replaces the list with that category's three products; the search
        // after it filters within the category.
        store.findViewById(R.id.layout_cosmetology).performClick();
        Run.until("cosmetology products", list, () -> Run.names(list).equals(Arrays.asList("医美导入仪 M1", "医美射频仪 M2", "医美眼部理疗仪 M3")));
        search.setText("射频");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Run.until("cosmetology result", list, () -> Run.names(list).equals(Arrays.asList("医美射频仪 M2")));
        // Switching back reloads a full first page, and the search there must match only one
        // product.
        store.findViewById(R.id.layout_acupuncture).performClick();
        Run.until("first page again", list, () -> list.getAdapter().getItemCount() >= 5);
        search.setText("颈椎");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Run.until("acupuncture result", list, () -> Run.names(list).equals(Arrays.asList("脉冲理疗仪 P2 颈椎款")));

        // Clicking the single result must start the detail screen with id 102 and type
        // storeFragment.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreDeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("id"));
        assertEquals("storeFragment", detail.getStringExtra("type"));
    }

    @Test
    public void storeTabWithoutAConnectionShowsTheError() throws Exception {
        MainActivity home = open(MainActivity.class, null);
        ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabAt(1).select();
        until("store tab", () -> home.getFragmentManager().findFragmentById(R.id.home_container) instanceof StoreFragment);
        View store = home.getFragmentManager().findFragmentById(R.id.home_container).getView();
        RecyclerView list = store.findViewById(R.id.recycle_list);
        Run.until("first page", list, () -> list.getAdapter().getItemCount() >= 5);
        String error = home.getString(R.string.toast_error_system);
        // Here the expected text is toast_error_system, not the network error the detail and
        // my-products screens use.
        TestServer.offline(null, () -> {
            store.findViewById(R.id.layout_cosmetology).performClick();
            untilToast(error);
            // Clearing the shown toasts keeps the first toast from satisfying the second wait.
            ShadowToast.reset();
            EditText search = store.findViewById(R.id.ed_search);
            search.setText("射频");
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            untilToast(error);
        });
    }
}
