/*
 * Drives the device screens (scan list, MainActivity's device tab, the control panel and the
 * device list) and BleService against TherapyDevice devices put in range. Realm holds the phone's
 * device rows and the fake server holds the account's devices. @Before makes Rx new-thread work
 * run at once, clears the RxBus instance, sets the app to user USER logged out and puts two
 * devices in range; logged-in tests then switch accounts through logIn. The helpers pair through
 * the scan screen, store Realm rows directly, open the control panel on a connected device and
 * turn dial angles into touch points. Tests check the device's own state, Realm and the server.
 */
package com.welrinor.medical.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.server.BleService;
import com.welrinor.medical.device.TherapyDevice;
import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.util.PopWindowUtils;
import com.welrinor.medical.util.RxBus;
import com.welrinor.medical.util.netutils.RealmUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The device jobs through the app's screens and BleService, with the stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * USER is the id set on the app before each test; store and controlPanel keep devices under it
     * when no account is logged in. MAC3 is put in range only by the test that needs a name with
     * spaces.
     */
    private static final String MAC = "C4:7E:0D:10:00:01", MAC2 = "C4:7E:0D:10:00:02", MAC3 = "C4:7E:0D:10:00:03", USER = "7";
    private final MyApplication app = MyApplication.getInstance();
    /**
     * device answers at MAC and other at MAC2; tests read and set their state directly (connected,
     * running, mode, strength, touch, level).
     */
    private TherapyDevice device, other;

    @Before
    public void inRange() throws Exception {
        // The screens subscribe to the bus on a new thread: done at once here, and on a fresh bus, so that no screen
        // of an earlier test hears this one's events.
        RxJavaHooks.setOnNewThreadScheduler(scheduler -> Schedulers.immediate());
        Field bus = RxBus.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Each test starts logged out as USER; tests that call logIn read the account's id from
        // getUserId_2 instead.
        app.setUserId(USER);
        app.setmIsLogin(false);
        device = TherapyDevice.inRange(MAC, "PulsePhysi-01");
        other = TherapyDevice.inRange(MAC2, "PulsePhysi-02");
        idle(0);
    }

    @After
    public void reset() {
        // Closing every screen, then restoring Rx's default hooks, keeps the immediate scheduler
        // and this test's screens from reaching the next test.
        closeAll();
        RxJavaHooks.reset();
    }

    @Test
    public void pairsADeviceFromTheScanList() {
        Activity screen = open(AddDeviceActivity.class, null);
        // The idle lets the scan list fill before the row is looked up by the name the device
        // advertises.
        idle(100);
        row(screen.findViewById(R.id.recycle_list), R.id.tv_blename, "PulsePhysi-01").performClick();
        idle(1000);
        assertTrue(device.isConnected());
        assertEquals(screen.getString(R.string.toast_device_connect), toast());
        assertTrue(screen.isFinishing());
        // The pick connects the device, toasts, closes the scan screen and stores isConnect 1 for
        // USER in Realm.
        assertEquals(1, new RealmUtils().getDeviceAction(MAC, USER).getIsConnect());
    }

    @Test
    public void pairingLoggedInRegistersThePickedDeviceOnce() throws Exception {
        String phone = logIn(newPhone());
        ActivityController<MainActivity> home = controller(MainActivity.class, null);
        idle(100);
        pair("PulsePhysi-01");
        // Only the picked device is registered on the server and saved in Realm, with the server's
        // id as devId; MAC2, though in range, has no Realm row at all.
        List<FakeServer.Device> onServer = TestServer.get().devices(phone);
        assertEquals(1, onServer.size());
        assertEquals(MAC, onServer.get(0).attrs.get("mac"));
        assertEquals(onServer.get(0).id, new RealmUtils().getDeviceAction(MAC, app.getUserId_2()).getDevId());
        assertNull(new RealmUtils().realm.where(DeviceDto.class).equalTo("address", MAC2).findFirst());
        // Back on the main screen the link drops and the device tab connects the device again.
        home.pause().resume();
        // Dropping the link through the service while the main screen is resumed should make the
        // device tab reconnect. The later count shows the reconnect registered no second device.
        app.getmService().disconnectGatt(new RealmUtils().getDeviceAction(MAC, app.getUserId_2()));
        until("the device connected again", () -> {
            idle(200);
            return device.isConnected();
        });
        // The sleep and idle give any late registration request time to reach the server before
        // the count is checked.
        Thread.sleep(300);
        idle(100);
        assertEquals(1, TestServer.get().devices(phone).size());
    }

    @Test
    public void aNameWithASpaceReachesTheServer() throws Exception {
        String phone = logIn(newPhone());
        // The spaces in this name must arrive unchanged as the server's custom_name.
        TherapyDevice.inRange(MAC3, "Pulse Physi 03");
        pair("Pulse Physi 03");
        FakeServer.Device onServer = TestServer.get().devices(phone).get(0);
        assertEquals("Pulse Physi 03", onServer.attrs.get("custom_name"));
        // The control panel sends the count the device reports when the phone had another.
        DeviceDto dto = new RealmUtils().getDeviceAction(MAC3, app.getUserId_2());
        // Realm is given a count of 4, unlike the 5 the server is expected to get, so the update
        // can only come from what the device reports.
        dto.setTimes("4");
        new RealmUtils().addOrUpdateDeviceAction(dto);
        dto.setIsConnect(1);
        app.setmActoinDevice(dto);
        open(DeviceDetailActivity.class, new Intent(app, DeviceDetailActivity.class).putExtra("address", MAC3).putExtra("name", dto.getName()));
        until("the count on the server", () -> "5".equals(onServer.attrs.get("count")));
        // The scan screen tells the server when the device goes offline.
        open(AddDeviceActivity.class, null);
        idle(100);
        // With the scan screen open, dropping the link must set the server's _isonline to "0".
        app.getmService().disconnectGatt(dto);
        until("offline on the server", () -> "0".equals(onServer.attrs.get("_isonline")));
    }

    @Test
    public void theSwipeMenuDeletesTheSwipedDevice() throws Exception {
        String phone = logIn(newPhone());
        pair("PulsePhysi-01");
        pair("PulsePhysi-02");
        Activity mine = open(MyBLEDeviceActivity.class, null);
        idle(100);
        View row = row(mine.findViewById(R.id.recycler_view), R.id.tv_device_name, "PulsePhysi-02");
        ((ViewGroup) row.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right)).getChildAt(0).performClick();
        idle(100);
        // Only PulsePhysi-02 is disconnected and removed from Realm; the other stays connected,
        // and the server list shrinks to the MAC device.
        assertFalse(other.isConnected());
        assertTrue(device.isConnected());
        assertNull(new RealmUtils().getDeviceAction(MAC2, app.getUserId_2()));
        assertNotNull(new RealmUtils().getDeviceAction(MAC, app.getUserId_2()));
        FakeServer server = TestServer.get();
        until("the server removed it", () -> server.devices(phone).size() == 1);
        assertEquals(MAC, server.devices(phone).get(0).attrs.get("mac"));
    }

    @Test
    public void theDeviceTabConnectsAStoredDevice() {
        // store() saves MAC under USER as "Pulse 01" with no connection. Opening MainActivity
        // alone connects it, and the first row shows the connected state and the stored name, not
        // the advertised one.
        store();
        Activity home = open(MainActivity.class, null);
        idle(100);
        assertTrue(device.isConnected());
        View row = ((RecyclerView) home.findViewById(R.id.recycle_list)).getChildAt(0);
        assertEquals(home.getString(R.string.other_connect), text(row, R.id.tv_state));
        assertEquals("Pulse 01", text(row, R.id.tv_device_name));
    }

    @Test
    public void theControlPanelStartsTheDeviceAndShowsItsReports() {
        Activity detail = controlPanel();
        // Before start the panel shows the device's reported count, time and battery; start sends
        // massage as mode 3 at strength 15, and the button turns to stop.
        assertEquals("5", text(detail, R.id.tv_number_value));
        assertEquals("75", text(detail, R.id.tv_time_value));
        assertEquals("80", text(detail, R.id.tv_battery_value));
        start(detail);
        assertTrue(device.running);
        assertEquals(3, device.mode);
        assertEquals(15, device.strength);
        assertEquals(detail.getString(R.string.other_stop), text(detail, R.id.tv_start));
        // The timer counts down: the 450 s set by start less 3 s idled leaves 447 s, shown as "07
        // : 27".
        idle(3000);
        assertEquals("07 : 27", text(detail, R.id.tv_time));
        // Losing skin contact shows the untouch message.
        device.setTouch(false);
        idle(100);
        assertEquals(detail.getString(R.string.toast_skin_untouch), text(detail, R.id.tv_untouch));
    }

    @Test
    public void pausesTheDevice() {
        Activity detail = controlPanel();
        start(detail);
        // A second tap on the start button pauses: the device stops and the button reads start
        // again.
        tap(detail, R.id.tv_start);
        idle(100);
        assertFalse(device.running);
        assertEquals(detail.getString(R.string.other_start), text(detail, R.id.tv_start));
    }

    @Test
    public void theControlPanelShowsTheStrengthTheDeviceReports() {
        device.strength = 15; // step 3
        device.setLevel(80); // refreshes the reports
        // The panel turns the reported 15 back into step 3, the same ratio start gives with three
        // taps of im_add.
        assertEquals("3", text(controlPanel(), R.id.tv_intension_value));
    }

    @Test
    public void theControlPanelKeepsTheModeTheDeviceReportsAndStartsTheOneChosen() {
        device.mode = 4; // slap
        device.setLevel(80);
        Activity detail = controlPanel();
        // Opening the panel leaves the reported mode as it was; starting with push then sends mode
        // 6.
        assertEquals(4, device.mode);
        start(detail, R.id.tv_model_push);
        assertEquals(6, device.mode);
    }

    @Test
    public void contactRegainedAfterAModeChangeRestartsAtStrengthZero() {
        Activity detail = controlPanel();
        start(detail, R.id.tv_model_massage);
        tap(detail, R.id.tv_model_auto); // a new mode sets the strength to 0
        idle(500);
        // After the mode change, losing and regaining contact keeps the device running in auto,
        // mode 1, at strength 0.
        device.setTouch(false);
        idle(100);
        device.setTouch(true);
        idle(100);
        assertTrue(device.running);
        assertEquals(0, device.strength);
        assertEquals(1, device.mode);
    }

    @Test
    public void aNewDragOnTheDialStartsWhereItIsTouched() {
        Activity detail = controlPanel();
        View dial = detail.findViewById(R.id.clockview);
        drag(dial, 350, 350); // ends just left of 12 o'clock
        assertEquals("29 : 06", text(detail, R.id.tv_time));
        drag(dial, 2, 5); // then from just right of it, to the right
        // The near-zero result shows the second drag is measured from its own touch point beside
        // 12 o'clock, not added to the setting the first drag left.
        assertEquals("00 : 18", text(detail, R.id.tv_time));
    }

    @Test
    public void theDeviceTabRegistersEachStoredDeviceWithItsOwnId() throws Exception {
        String phone = logIn(newPhone());
        // Two devices are stored under the logged-in user's id before the device tab opens. The
        // tab must register each one, sending its stored name as custom_name and saving the
        // server's id into its own Realm row.
        store(MAC, "Pulse 01", app.getUserId_2());
        store(MAC2, "Pulse 02", app.getUserId_2());
        open(MainActivity.class, null);
        FakeServer server = TestServer.get();
        RealmUtils db = new RealmUtils();
        until("both registered", () -> server.devices(phone).size() == 2
                && db.getDeviceAction(MAC, app.getUserId_2()).getDevId() != null && db.getDeviceAction(MAC2, app.getUserId_2()).getDevId() != null);
        for (FakeServer.Device onServer : server.devices(phone)) {
            String mac = onServer.attrs.get("mac");
            assertEquals(mac.equals(MAC) ? "Pulse 01" : "Pulse 02", onServer.attrs.get("custom_name"));
            assertEquals(onServer.id, db.getDeviceAction(mac, app.getUserId_2()).getDevId());
        }
        // No stored row may lose its address while being registered.
        for (DeviceDto dto : db.getAllDeviceActionByUserId(app.getUserId_2())) assertNotNull(dto.getAddress());
    }

    @Test
    public void theStateTabDisconnectsReconnectsAndDeletes() {
        Activity detail = controlPanel();
        // On the state tab, tv_action toggles the link: the first tap disconnects, the second
        // reconnects and the third disconnects again.
        tap(detail, R.id.layout_state);
        idle(100);
        tap(detail, R.id.tv_action);
        idle(100);
        assertFalse(device.isConnected());
        assertEquals(detail.getString(R.string.other_unconnect), text(detail, R.id.tv_state));
        // The reconnect is timed; taking a second or more fails as "the screen was held".
        long before = System.nanoTime();
        tap(detail, R.id.tv_action);
        idle(100);
        assertTrue(device.isConnected());
        assertEquals(detail.getString(R.string.other_connect), text(detail, R.id.tv_state));
        assertTrue("the screen was held", System.nanoTime() - before < 1_000_000_000L);
        tap(detail, R.id.tv_action);
        idle(100);
        assertEquals(detail.getString(R.string.other_unconnect), text(detail, R.id.tv_state));
        // Delete asks through the popup, whose OK removes the device from Realm and closes the
        // screen.
        tap(detail, R.id.tv_delect);
        PopWindowUtils.getInstante().getContentView().findViewById(R.id.tv_ok).performClick();
        idle(100);
        assertNull(new RealmUtils().getDeviceAction(MAC, USER));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void renamesADevice() {
        store();
        Activity mine = open(MyBLEDeviceActivity.class, null);
        idle(100);
        View row = ((RecyclerView) mine.findViewById(R.id.recycler_view)).getChildAt(0);
        // The rename popup's OK must change both the Realm row and the list; the row is read again
        // after the change.
        row.findViewById(R.id.layout_name).performClick();
        View popup = PopWindowUtils.getInstante().getContentView();
        ((EditText) popup.findViewById(R.id.ed_content)).setText("Living room");
        popup.findViewById(R.id.tv_ok).performClick();
        idle(100);
        assertEquals("Living room", new RealmUtils().getDeviceAction(MAC, USER).getName());
        row = ((RecyclerView) mine.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("Living room", text(row, R.id.tv_device_name));
    }

    /** Picks the named device on the add-device screen and waits until the screen, having registered it, closes. */
    private void pair(String name) throws InterruptedException {
        // A controller is used so pair can close the screen itself once it finishes, leaving no
        // scan screen open when a test pairs twice.
        ActivityController<AddDeviceActivity> add = controller(AddDeviceActivity.class, null);
        idle(100);
        row(add.get().findViewById(R.id.recycle_list), R.id.tv_blename, name).performClick();
        until("the paired screen closing", () -> add.get().isFinishing());
        add.close();
    }

    /**
     * Looks only at the children the list has laid out and returns the first whose text view shows
     * the name; no match fails the test.
     */
    private static View row(RecyclerView list, int id, String name) {
        for (int i = 0; i < list.getChildCount(); i++) if (name.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private void store() {
        store(MAC, "Pulse 01", USER);
    }

    /**
     * Saves a Realm row for the given user at level "0"; nothing is connected.
     */
    private static void store(String mac, String name, String user) {
        DeviceDto dto = new DeviceDto();
        dto.setAddress(mac);
        dto.setName(name);
        dto.setUserId(user);
        dto.setLevel("0");
        new RealmUtils().addOrUpdateDeviceAction(dto);
    }

    /** A stored device, connected by the service, opened as a row of the device tab opens it. */
    private Activity controlPanel() {
        store();
        BleService service = app.getmService();
        // Starting the scan and running queued work puts the in-range device into getScanDate
        // under MAC before connectGATT is called.
        service.startScan();
        idle(0);
        service.connectGATT(service.getScanDate().get(MAC).getDevice());
        idle(100);
        DeviceDto dto = new RealmUtils().getDeviceAction(MAC, USER);
        // As the device tab does, the row is marked connected and made the app's active device
        // before the panel opens; idle(1000) lets the panel's start-up work run before tests read
        // it.
        dto.setIsConnect(1);
        app.setmActoinDevice(dto);
        Intent open = new Intent(app, DeviceDetailActivity.class).putExtra("address", MAC).putExtra("name", dto.getName());
        Activity detail = open(DeviceDetailActivity.class, open);
        idle(1000);
        return detail;
    }

    private void start(Activity detail) {
        start(detail, R.id.tv_model_massage);
    }

    /** Chooses the mode, three steps of strength and a quarter turn of the dial (450 s), then presses start. */
    private void start(Activity detail, int mode) {
        tap(detail, mode);
        idle(500);
        for (int i = 0; i < 3; i++) tap(detail, R.id.im_add);
        View dial = detail.findViewById(R.id.clockview);
        // r is half the dial's shorter side, so (r, r) is its centre. The press at (1.6r, r) is
        // 0.6r right of centre, at 3 o'clock: a quarter turn, 450 s, shown as "07 : 30".
        float r = Math.min(dial.getWidth(), dial.getHeight()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r * 1.6f, r, 0));
        }
        assertEquals("07 : 30", text(detail, R.id.tv_time));
        tap(detail, R.id.tv_start);
        idle(100);
    }

    /** Touches the dial at one position, moves to another and lets go (degrees clockwise from 12 o'clock). */
    private static void drag(View dial, int from, int to) {
        // Each angle a becomes a point 0.6r from the centre: x = r + 0.6r·sin a, y = r − 0.6r·cos
        // a. Screen y grows downward, so 0° is straight above the centre and 90° gives (1.6r, r),
        // the point start presses.
        float r = Math.min(dial.getWidth(), dial.getHeight()) / 2f;
        int[][] steps = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
        for (int[] step : steps) {
            double a = Math.toRadians(step[1]);
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], (float) (r + 0.6 * r * Math.sin(a)), (float) (r - 0.6 * r * Math.cos(a)), 0));
        }
    }
}
