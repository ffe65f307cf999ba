/*
 * Exercises BleService against a TherapyDevice put in range by MAC. connect runs before each test:
 * it scans, connects over GATT, expects the refresh-scan event and then both connection events in
 * that order, and clears the collected events. Events reach a shared list through an RxBus
 * subscription, which whats and data read and which is dropped after each test. One test queues a
 * notify, a read and a write and checks that nothing reaches the device until the looper runs. The
 * other turns on notifications and checks that device reports arrive as events in order, ending
 * with a disconnect.
 */
package com.welrinor.medical.activity.server;

import android.os.Bundle;

import com.welrinor.medical.device.TherapyDevice;
import com.welrinor.medical.util.ConfigUtils;
import com.welrinor.medical.util.DataUtils;
import com.welrinor.medical.util.ResponseEvent;
import com.welrinor.medical.util.ResponseEvent.RxResponseEvent;
import com.welrinor.medical.util.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Subscription;

import static com.welrinor.medical.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** BleService with the device stand-in: one GATT operation at a time, and the device's reports as events. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String MAC = "C4:7E:0D:10:00:01";
    /**
     * Every ResponseEvent posted on the RxBus, in arrival order; connect clears it, so each test
     * sees only its own events.
     */
    private final List<ResponseEvent> events = new ArrayList<>();
    private Subscription subscription;
    private TherapyDevice device;
    private BleService service;

    @Before
    public void connect() {
        subscription = RxBus.getInstance().toObserverable(ResponseEvent.class).subscribe(events::add);
        device = TherapyDevice.inRange(MAC, "PulsePhysi-01");
        service = Robolectric.setupService(BleService.class);
        service.startScan();
        idle(0);
        assertEquals("PulsePhysi-01", service.getScanDate().get(MAC).getName());
        service.connectGATT(service.getScanDate().get(MAC).getDevice());
        idle(0);
        assertEquals(List.of(RxResponseEvent.REFLASHSCAN, RxResponseEvent.STATE_CONNECTED, RxResponseEvent.STATE_REAL_CONNECTED), whats());
        // getIsConnect of 1 on the scanned entry marks that device as connected.
        assertEquals(1, service.getScanDate().get(MAC).getIsConnect());
        events.clear();
    }

    @After
    public void unsubscribe() {
        subscription.unsubscribe();
    }

    @Test
    public void oneGattOperationAtATime() {
        assertTrue(service.noticeCharacteristic(ConfigUtils.GENERAL_SERVICE, "Level", MAC, true));
        assertTrue(service.readCharacteristicPrivate(ConfigUtils.PRIVATE_SERVICE, "Number_status", MAC));
        assertTrue(service.sendData(MAC, DataUtils.getInstance().startDevice(600, 60, 3), "Start"));
        // All three calls have returned true, yet the device has no command, so they only queue
        // their work until the looper idles.
        assertTrue(device.commands.isEmpty());
        idle(0);
        // Only the write produces a command on the device; the notify and the read show up as
        // LEVEL and USETIME events instead.
        assertEquals(List.of("010258" + "3C03"), device.commands);
        // The events are compared as a set, so the order in which the three queued operations
        // report is not checked.
        assertEquals(Set.of(RxResponseEvent.LEVEL, RxResponseEvent.USETIME, RxResponseEvent.STATE_ACTION_START), Set.copyOf(whats()));
        assertEquals("50", data(RxResponseEvent.LEVEL).getString("level"));
        assertEquals("11" + "00000005" + "0000004B", data(RxResponseEvent.USETIME).getString("use_time"));
    }

    @Test
    public void reportsBecomeEvents() {
        service.setmInitFlag(true, MAC);
        service.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "RealTimeStatus", MAC, true);
        service.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "SkinStatus", MAC, true);
        idle(0);
        service.sendData(MAC, DataUtils.getInstance().setTime(90), "Time");
        idle(0);
        device.setTouch(false);
        idle(0);
        // SKIN_TOUCH comes twice: first reported as touch once the notification is on, then as
        // untouch after setTouch(false).
        assertEquals(List.of(RxResponseEvent.STATE_STATUS, RxResponseEvent.SKIN_TOUCH, RxResponseEvent.STATE_ACTION_TIME,
                RxResponseEvent.STATE_NOW_REAL, RxResponseEvent.SKIN_TOUCH), whats());
        assertEquals("100000000100", events.get(0).data.getString("state"));
        assertEquals("touch", events.get(1).data.getString("touch"));
        assertEquals("10005A000100", events.get(3).data.getString("state"));
        assertEquals("untouch", events.get(4).data.getString("touch"));
        service.disconnectGatt(service.getScanDate().get(MAC));
        idle(0);
        // Index 5 is the first event after the five above, and it carries the disconnected MAC.
        assertEquals(MAC, events.get(5).data.getString("DisConnectMAC"));
        // Once disconnected, sendData returns false instead of queueing the write.
        assertTrue(!device.isConnected() && !service.sendData(MAC, DataUtils.getInstance().stopDevice(), "Stop"));
    }

    private List<RxResponseEvent> whats() {
        List<RxResponseEvent> whats = new ArrayList<>();
        for (ResponseEvent event : events) whats.add(event.what);
        return whats;
    }

    private Bundle data(RxResponseEvent what) {
        // Returns the Bundle of the first matching event, or null if none arrived.
        for (ResponseEvent event : events) if (event.what == what) return event.data;
        return null;
    }
}
