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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProductsTest {

    @Test
    public void myProductsListByTypeSearchDeleteAndAdd() throws Exception {
        FakeServer server = TestServer.get();
        Run.login("13900000001");
        server.user("13900000001").products.addAll(Arrays.asList("101", "102", "201"));
        MyDeviceActivity mine = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        RecyclerView list = mine.findViewById(R.id.recycle_list);
        Run.until("acupuncture products", () -> Run.names(list).equals(Arrays.asList("脉冲理疗仪 P1", "脉冲理疗仪 P2 颈椎款")));
        mine.findViewById(R.id.layout_cosmetology).performClick();
        Run.until("cosmetology products", () -> Run.names(list).equals(Arrays.asList("医美导入仪 M1")));
        mine.findViewById(R.id.layout_acupuncture).performClick();
        Run.until("acupuncture products", () -> Run.names(list).size() == 2);
        EditText search = mine.findViewById(R.id.ed_search);
        search.setText("颈椎");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Run.until("search result", () -> Run.names(list).equals(Arrays.asList("脉冲理疗仪 P2 颈椎款")));

        ViewGroup menu = list.getChildAt(0).findViewById(R.id.swipe_right);
        menu.getChildAt(0).performClick();
        Run.until("row deleted", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(Arrays.asList("101", "201"), server.user("13900000001").products);

        mine.findViewById(R.id.tv_add).performClick();
        assertEquals(AllDeviceActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allProductsSearchAndOpenOneToAddIt() throws Exception {
        FakeServer server = TestServer.get();
        Run.login("13900000002");
        AllDeviceActivity all = Robolectric.buildActivity(AllDeviceActivity.class).setup().get();
        RecyclerView list = all.findViewById(R.id.recycle_list);
        Run.until("first page", () -> list.getAdapter().getItemCount() == 5 && Run.names(list).size() > 0);
        all.findViewById(R.id.tv_cosmetology).performClick();
        assertEquals(all.getColor(R.color.color_main), ((TextView) all.findViewById(R.id.tv_cosmetology)).getCurrentTextColor());
        assertEquals(all.getColor(R.color.color_text_content), ((TextView) all.findViewById(R.id.tv_all)).getCurrentTextColor());
        EditText search = all.findViewById(R.id.ed_search);
        search.setText("M");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Run.until("search result", () -> Run.names(list).equals(Arrays.asList("医美导入仪 M1", "医美射频仪 M2", "医美眼部理疗仪 M3")));

        list.getChildAt(1).performClick();
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals("alldevice", open.getStringExtra("type"));
        StoreDeviceDetailActivity detail = Robolectric.buildActivity(StoreDeviceDetailActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_add).getVisibility());
        Run.until("detail", () -> !detail.getMTid().isEmpty());
        detail.findViewById(R.id.layout_add).performClick();
        Run.until("added", () -> server.user("13900000002").products.contains("202"));
        Run.until("reply shown", () -> "success".equals(ShadowToast.getTextOfLatestToast()));
        Run.imagesArrived(detail);

        all.findViewById(R.id.tv_all).performClick();
        Run.until("first page", () -> list.getAdapter().getItemCount() == 5);
        list.scrollBy(0, 5000);
        Run.until("second page", () -> Run.names(list).equals(Arrays.asList("医美眼部理疗仪 M3")));
    }
}
