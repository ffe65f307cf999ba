/*
 * Tests how MainActivity, on start, merges the devices registered to the logged-in account on the
 * test server into the phone's Realm store and into the device tab. cloudDevices registers devices
 * through the app's own Retrofit service, and stored reads back the names Realm holds for the
 * user. Two tests hold the FakeServer's monitor to freeze its replies, so the account can change,
 * or the activity can be cycled, while the device list is still loading. closeAll after each test
 * closes the screens opened.
 */
package com.welrinor.medical.store;

import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.MainActivity;
import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.util.netutils.DataServce;
import com.welrinor.medical.util.netutils.RealmUtils;
import com.welrinor.medical.util.netutils.Retrofit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MultipartBody;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final MyApplication app = MyApplication.getInstance();

    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void startUpMergesEveryCloudDeviceOnceAndRefreshesTheDeviceTab() throws Exception {
        logIn("13700000001");
        cloudDevices(3);
        // With this device already stored, the three rows then expected (not four) show that an
        // existing entry is updated rather than added again.
        DeviceDto known = new DeviceDto(); // the first one is already on the phone
        known.setAddress("AA:BB:CC:00:00:01");
        known.setName("理疗仪1");
        known.setUserId(app.getUserId_2());
        new RealmUtils().addOrUpdateDeviceAction(known);

        MainActivity home = open(MainActivity.class, null);
        RecyclerView list = home.getFragmentManager().findFragmentById(R.id.home_container).getView().findViewById(R.id.recycle_list);
        // The merge is asynchronous, so this waits for the rows before the exact order, which
        // matches registration order, is checked.
        until("three devices on the device tab", () -> Run.names(list, R.id.tv_device_name).size() == 3);
        assertEquals(Arrays.asList("理疗仪1", "理疗仪2", "理疗仪3"), Run.names(list, R.id.tv_device_name));
        List<DeviceDto> stored = new RealmUtils().getAllDeviceActionByUserId(app.getUserId_2());
        assertEquals(3, stored.size());
        // The third stored entry takes its devId from the server's record, so merged entries carry
        // the cloud ids.
        assertEquals(TestServer.get().devices("13700000001").get(2).id, stored.get(2).getDevId());
    }

    @Test
    public void aDeviceGoneFromTheAccountMeanwhileLeavesTheOthersMerged() throws Exception {
        String phone = logIn(newPhone());
        cloudDevices(3);
        FakeServer server = TestServer.get();
        MainActivity home;
        synchronized (server) { // the server answers nothing while it is held
            home = open(MainActivity.class, null);
        }
        while (true) { // until the list of three is in and the first device's attributes are asked for
            synchronized (server) {
                // Idling under the lock runs the looper while no reply can go out; the lock is
                // released between rounds so the server can answer in the gaps.
                idle(50);
                // Three devices counted means the list reply is in, so the removal below happens
                // while the later requests are still pending.
                if (home.getMDeviceNumber() == 3) break;
            }
            Thread.sleep(10);
        }
        MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", app.getUserId_2())
                .addFormDataPart("deviceId", server.devices(phone).get(1).id).addFormDataPart("secToken", app.getmToken()).build();
        Retrofit.create(DataServce.class).removeDeviceFromUser(form).toBlocking().first(); // as another phone of the account does
        until("the other two stored", () -> stored().size() == 2);
        // Device 2 is gone, while 1 and 3 stay stored in registration order.
        assertEquals(Arrays.asList("理疗仪1", "理疗仪3"), stored());
    }

    @Test
    public void leavingTheAppWhileTheDevicesLoadStillMergesThem() throws Exception {
        logIn(newPhone());
        cloudDevices(2);
        FakeServer server = TestServer.get();
        synchronized (server) { // nothing is answered before the screen is back
            ActivityController<MainActivity> home = controller(MainActivity.class, null);
            // The whole pause, stop, restart and resume cycle runs before any reply, so the loads
            // started by the first start finish only after the screen is back.
            home.pause().stop().restart().resume();
        }
        until("both stored", () -> stored().size() == 2);
    }

    /** Registers devices 理疗仪1.. for the logged-in account on the server, as pairing does. */
    private void cloudDevices(int count) {
        for (int i = 1; i <= count; i++) {
            // Each device i gets type 117 and an attributes JSON naming it 理疗仪i, with a MAC ending
            // in i, which is the address the first test stores itself.
            MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", app.getmToken()).addFormDataPart("userId", app.getUserId_2())
                    .addFormDataPart("typeId", "117").addFormDataPart("typeName", "PulsePhysi")
                    .addFormDataPart("attributes", "{\"custom_name\":\"理疗仪" + i + "\",\"mac\":\"AA:BB:CC:00:00:0" + i + "\"}").build();
            // Blocking on each call keeps the registrations in order, so the server lists the
            // devices as 1, 2, 3.
            Retrofit.create(DataServce.class).createVirtualDevice(form).toBlocking().first();
        }
    }

    /** The names of the devices stored on the phone for the logged-in account. */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        // Reads Realm for the user id from getUserId_2, the same id that cloudDevices registers
        // under.
        for (DeviceDto dto : new RealmUtils().getAllDeviceActionByUserId(app.getUserId_2())) names.add(dto.getName());
        return names;
    }
}
