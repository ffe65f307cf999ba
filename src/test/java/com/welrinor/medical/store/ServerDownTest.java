/*
 * Robolectric tests of the store screens while TestServer.offline is in effect. With null the back
 * end cannot be reached, and with a JSON body each request gets that failure answer. Every step
 * goes through Run.toastAfter, which waits for a new toast and checks its text, so a step that
 * shows no toast fails its wait. My products must then still list the rows the server kept, and
 * the detail screen must report the failure both for its add action and on a fresh open.
 */
package com.welrinor.medical.store;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.MyDeviceActivity;
import com.welrinor.medical.activity.StoreDeviceDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;

/** The store screens when the back end cannot be reached, or answers a request with a failure code. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void myProductsSayTheNetworkFailedAndKeepTheRowsTheServerKept() throws Exception {
        // A fresh phone per test keeps accounts apart; products 101 and 102 are put on the server
        // before the screen opens.
        String phone = logIn(newPhone());
        TestServer.get().user(phone).products.addAll(Arrays.asList("101", "102"));
        MyDeviceActivity mine = open(MyDeviceActivity.class, null);
        RecyclerView list = mine.findViewById(R.id.recycle_list);
        // Both rows must be shown and the list settled before going offline, so no load is still
        // under way.
        Run.until("my products", list, () -> Run.names(list).size() == 2);
        String error = mine.getString(R.string.toast_net_error);
        // Switching category, searching and deleting must each report the network error on their
        // own.
        TestServer.offline(null, () -> {
            Run.toastAfter(error, () -> tap(mine, R.id.layout_cosmetology));
            Run.toastAfter(error, () -> {
                EditText search = mine.findViewById(R.id.ed_search);
                search.setText("颈椎");
                search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            });
            Run.toastAfter(error, () -> delete(list));
        });
        // With a failure body, the toast shows the server's msg text.
        TestServer.offline("{\"code\":2003,\"msg\":\"Token invalid\"}", () -> Run.toastAfter("Token invalid", () -> delete(list)));
        idle(100);
        // Neither delete went through, so both rows remain in their order.
        assertEquals(Arrays.asList("脉冲理疗仪 P1", "脉冲理疗仪 P2 颈椎款"), Run.names(list));
    }

    @Test
    public void theProductDetailSaysTheNetworkFailed() throws Exception {
        logIn(newPhone());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StoreDeviceDetailActivity.class)
                .putExtra("type", "alldevice").putExtra("id", "202");
        StoreDeviceDetailActivity detail = open(StoreDeviceDetailActivity.class, open);
        // A non-empty getMTid means the product has loaded; the images are awaited too, so no load
        // is in flight when the server goes offline.
        until("detail", () -> !detail.getMTid().isEmpty());
        Run.imagesArrived(detail);
        String error = detail.getString(R.string.toast_net_error);
        TestServer.offline(null, () -> {
            Run.toastAfter(error, () -> tap(detail, R.id.layout_add));
            // Opening the screen again while offline also reports the error.
            Run.toastAfter(error, () -> open(StoreDeviceDetailActivity.class, open));
        });
    }

    /**
     * Deletes through the first row's swipe menu by clicking the first child of swipe_right;
     * performClick fires even though the menu is not swiped open.
     */
    private static void delete(RecyclerView list) {
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.swipe_right)).getChildAt(0).performClick();
    }
}
