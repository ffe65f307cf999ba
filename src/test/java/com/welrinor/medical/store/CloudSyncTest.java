package com.welrinor.medical.store;

import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.MainActivity;
import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.util.netutils.DataServce;
import com.welrinor.medical.util.netutils.RealmUtils;
import com.welrinor.medical.util.netutils.Retrofit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import okhttp3.MultipartBody;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void startUpMergesEveryCloudDeviceOnceAndRefreshesTheDeviceTab() throws Exception {
        logIn("13700000001");
        MyApplication app = MyApplication.getInstance();
        for (int i = 1; i <= 3; i++) {
            MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", app.getmToken()).addFormDataPart("userId", app.getUserId_2())
                    .addFormDataPart("typeId", "117").addFormDataPart("typeName", "PulsePhysi")
                    .addFormDataPart("attributes", "{\"custom_name\":\"理疗仪" + i + "\",\"mac\":\"AA:BB:CC:00:00:0" + i + "\"}").build();
            Retrofit.create(DataServce.class).createVirtualDevice(form).toBlocking().first();
        }
        DeviceDto known = new DeviceDto(); // the first one is already on the phone
        known.setAddress("AA:BB:CC:00:00:01");
        known.setName("理疗仪1");
        known.setUserId(app.getUserId_2());
        new RealmUtils().addOrUpdateDeviceAction(known);

        MainActivity home = open(MainActivity.class, null);
        RecyclerView list = home.getFragmentManager().findFragmentById(R.id.home_container).getView().findViewById(R.id.recycle_list);
        until("three devices on the device tab", () -> Run.names(list, R.id.tv_device_name).size() == 3);
        assertEquals(Arrays.asList("理疗仪1", "理疗仪2", "理疗仪3"), Run.names(list, R.id.tv_device_name));
        List<DeviceDto> stored = new RealmUtils().getAllDeviceActionByUserId(app.getUserId_2());
        assertEquals(3, stored.size());
        assertEquals(TestServer.get().devices("13700000001").get(2).id, stored.get(2).getDevId());
    }
}
