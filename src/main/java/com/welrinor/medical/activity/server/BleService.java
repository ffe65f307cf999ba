/*
 * Finds, connects to and talks with therapy devices over Bluetooth LE, turning what they send into
 * ResponseEvents on RxBus. Scan results become DeviceDto entries in scanDate, keyed by address,
 * and connectGATT keeps one BluetoothGatt per address in gatts. Reads, writes, notification
 * toggles, service discovery and requested disconnects all pass through submit, which allows a
 * single operation in flight across all devices. The callback that ends an operation posts to the
 * main handler, which calls done to start the next queued one. Any loss of a connection, asked for
 * or not, goes through closeGatt and lost, which drop that device's queued work and post
 * STATE_DISCONNECTED.
 */
package com.welrinor.medical.activity.server;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.util.ConfigUtils;
import com.welrinor.medical.util.ResponseEvent;
import com.welrinor.medical.util.ResponseEvent.RxResponseEvent;
import com.welrinor.medical.util.RxBus;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The link to the therapy devices over Bluetooth LE: scans for the private service, keeps one GATT connection per
 * address, runs one GATT operation at a time, and posts what happens as ResponseEvents on RxBus (payloads as hex text).
 * Every Bluetooth callback is handled on the main thread.
 */
public class BleService extends Service {
    /**
     * Maps the private service's command characteristics to the event posted when a write to them
     * succeeds; a write to any other characteristic posts nothing but still ends its operation.
     */
    private static final Map<UUID, RxResponseEvent> WRITTEN = new HashMap<>();

    static {
        // names and events pair by index, so both arrays must keep the same order and length; e.g.
        // a successful write to "Pause" posts STATE_ACTION_STATE.
        String[] names = {"Start", "Stop", "Pause", "Intension", "Model", "Time"};
        RxResponseEvent[] events = {RxResponseEvent.STATE_ACTION_START, RxResponseEvent.STATE_ACTION_STOP,
                RxResponseEvent.STATE_ACTION_STATE, RxResponseEvent.STATE_ACTION_STRENGTH,
                RxResponseEvent.STATE_ACTION_MODEL, RxResponseEvent.STATE_ACTION_TIME};
        for (int i = 0; i < names.length; i++) {
            WRITTEN.put(ConfigUtils.characteristic(ConfigUtils.PRIVATE_SERVICE, names[i]), events[i]);
        }
    }

    /**
     * Every device seen by the scan, keyed by address; nothing here removes entries, and their
     * isConnect is set to 1 on connect and 0 on loss.
     */
    private final ConcurrentHashMap<String, DeviceDto> scanDate = new ConcurrentHashMap<>();
    /**
     * The one live BluetoothGatt per address; callbacks from any other gatt object for the same
     * address are ignored.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * The skin contact last posted per address, "touch" or "untouch", so only changes are posted.
     */
    private final Map<String, String> touch = new HashMap<>();
    /**
     * Operations waiting behind the one in flight; guarded by this object's lock together with
     * current.
     */
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The operation whose callback is awaited, or null when none is.
     */
    private Op current;
    private boolean scanning;
    /**
     * Address whose next RealTimeStatus report counts as the first one.
     */
    private String initMac;

    public class MyBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public ConcurrentHashMap<String, DeviceDto> getScanDate() {
        return scanDate;
    }

    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        // Returns quietly when Bluetooth is off or unavailable or a scan already runs, so repeated
        // calls start a single scan.
        if (scanner == null || scanning) return;
        scanning = true;
        // Only advertisements carrying the private service UUID are reported.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(ConfigUtils.PRIVATE_SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        // scanning is cleared even when no scanner is available, so a later startScan can begin
        // anew once Bluetooth is back on.
        if (scanner != null && scanning) scanner.stopScan(scanCallback);
        scanning = false;
    }

    public void connectGATT(BluetoothDevice device) {
        // One connection per address: a second call for an address already in gatts does nothing,
        // even while that one is still connecting.
        if (device == null || gatts.containsKey(device.getAddress())) return;
        // autoConnect false connects directly instead of waiting in the background for the device;
        // TRANSPORT_LE forces LE on dual-mode devices.
        BluetoothGatt gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt != null) gatts.put(device.getAddress(), gatt);
    }

    /** Disconnects after the operations already queued for the device; ends in STATE_DISCONNECTED. */
    public void disconnectGatt(DeviceDto dto) {
        final String mac = dto.getAddress();
        if (mac == null) return;
        // With no connection there is nothing to close, but listeners still get
        // STATE_DISCONNECTED, posted later on the main thread as in the other case.
        if (!gatts.containsKey(mac)) handler.post(() -> lost(mac));
        else submit(mac, gatt -> {
            closeGatt(mac, gatt);
            return false;
        });
    }

    public void disconnectGattAll() {
        // Closes every connection now, bypassing the queue; each close posts its own
        // STATE_DISCONNECTED.
        for (Map.Entry<String, BluetoothGatt> entry : gatts.entrySet()) closeGatt(entry.getKey(), entry.getValue());
    }

    public boolean noticeCharacteristic(String serviceKey, String name, String mac, final boolean enable) {
        final BluetoothGattCharacteristic c = find(serviceKey, name, mac);
        // The device's client configuration descriptor must be written as well, since
        // setCharacteristicNotification alone only changes local delivery.
        final BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(ConfigUtils.CLIENT_CONFIG);
        // False without sending anything when the characteristic, its descriptor or the connection
        // is missing.
        return d != null && submit(mac, gatt -> {
            // The operation ends with writeDescriptor, whose onDescriptorWrite calls done.
            if (!gatt.setCharacteristicNotification(c, enable)) return false;
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(d);
        });
    }

    public boolean readCharacteristicPrivate(String serviceKey, String name, String mac) {
        final BluetoothGattCharacteristic c = find(serviceKey, name, mac);
        // The value arrives in onCharacteristicRead and goes through report.
        return c != null && submit(mac, gatt -> gatt.readCharacteristic(c));
    }

    public boolean sendData(String mac, final byte[] data, String name) {
        final BluetoothGattCharacteristic c = find(ConfigUtils.PRIVATE_SERVICE, name, mac);
        return c != null && submit(mac, gatt -> {
            // The value is set when the operation starts, not when it is queued, because the
            // characteristic object is shared; two queued writes to one characteristic each send
            // their own data in turn.
            c.setValue(data);
            // The default write type asks for a response, so onCharacteristicWrite fires and ends
            // the operation.
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return gatt.writeCharacteristic(c);
        });
    }

    /** Forgets the skin contact last reported, so the next SkinStatus report is posted even if unchanged. */
    public void resetSkinStatus() {
        touch.clear();
    }

    /** While set, the next RealTimeStatus report of mac is posted as STATE_STATUS, the later ones as STATE_NOW_REAL. */
    public void setmInitFlag(boolean flag, String mac) {
        // A false flag clears the mark whatever mac is passed.
        initMac = flag ? mac : null;
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Null when the manager or adapter is missing or Bluetooth is off.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Null unless mac is connected, services have been discovered with serviceKey among them and
     * ConfigUtils has a UUID for name.
     */
    private BluetoothGattCharacteristic find(String serviceKey, String name, String mac) {
        BluetoothGatt gatt = mac == null ? null : gatts.get(mac);
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceKey));
        UUID uuid = ConfigUtils.characteristic(serviceKey, name);
        return service == null || uuid == null ? null : service.getCharacteristic(uuid);
    }

    /** One GATT operation; start returns whether a callback is now awaited. */
    private interface GattOp {
        boolean start(BluetoothGatt gatt);
    }

    private static class Op {
        final String mac;
        final GattOp op;

        Op(String mac, GattOp op) {
            this.mac = mac;
            this.op = op;
        }
    }

    /** Runs the operation now if none is under way, else queues it. False: the device is not connected, or it failed. */
    private synchronized boolean submit(String mac, GattOp op) {
        // Work for a device that is not connected is refused, so nothing is queued for a gatt that
        // is gone.
        if (!gatts.containsKey(mac)) return false;
        Op next = new Op(mac, op);
        // A queued operation counts as accepted; if its start fails later, done skips it and the
        // caller is not told.
        if (current != null) return queue.add(next);
        current = next;
        // When start sends nothing no callback will come, so current is cleared at once; otherwise
        // the queue would wait forever.
        if (run(next)) return true;
        current = null;
        return false;
    }

    /** The operation under way for mac has finished: starts the next one that can start. */
    private synchronized void done(String mac) {
        // A callback from a device other than the one in flight, or one arriving after lost
        // already ended it, leaves the queue alone.
        if (current == null || !current.mac.equals(mac)) return;
        current = null;
        while ((current = queue.poll()) != null && !run(current)) ;
    }

    private boolean run(Op next) {
        BluetoothGatt gatt = gatts.get(next.mac);
        return gatt != null && next.op.start(gatt);
    }

    private void closeGatt(String mac, BluetoothGatt gatt) {
        // remove(key, value) succeeds only while this exact gatt is still mapped, so a requested
        // close followed by the disconnect callback closes and reports once.
        if (!gatts.remove(mac, gatt)) return;
        gatt.disconnect();
        gatt.close();
        // lost runs later on the main thread, like every other callback handling.
        handler.post(() -> lost(mac));
    }

    private synchronized void lost(String mac) {
        // Drops only this device's queued work; its operation in flight, e.g. a read whose
        // callback will never come, is ended by done below.
        queue.removeIf(op -> op.mac.equals(mac));
        touch.remove(mac);
        setConnect(mac, 0);
        post(RxResponseEvent.STATE_DISCONNECTED, "DisConnectMAC", mac);
        done(mac);
    }

    private void setConnect(String mac, int state) {
        DeviceDto dto = scanDate.get(mac);
        if (dto != null) dto.setIsConnect(state);
    }

    private void found(ScanResult result) {
        String mac = result.getDevice().getAddress();
        DeviceDto dto = scanDate.get(mac);
        if (dto == null) {
            dto = new DeviceDto();
            dto.setAddress(mac);
            dto.setLevel("0");
            scanDate.put(mac, dto);
        }
        // A name once set is kept, so a later advertisement does not replace it.
        if (dto.getName() == null && result.getScanRecord() != null) dto.setName(result.getScanRecord().getDeviceName());
        dto.setDevice(result.getDevice());
        post(RxResponseEvent.REFLASHSCAN);
    }

    private void connectionChanged(BluetoothGatt gatt, int state) {
        String mac = gatt.getDevice().getAddress();
        // Ignores callbacks from a gatt this service has already closed or replaced.
        if (gatts.get(mac) != gatt) return;
        if (state == BluetoothProfile.STATE_CONNECTED) {
            setConnect(mac, 1);
            post(RxResponseEvent.STATE_CONNECTED, "ConnectMAC", mac);
            // Service discovery is the first queued operation; find returns null until it
            // finishes, and STATE_REAL_CONNECTED follows when it succeeds.
            submit(mac, BluetoothGatt::discoverServices);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop the app did not ask for is cleaned up the same way as a requested close.
            closeGatt(mac, gatt);
        }
    }

    /** Turns a report of the device into its event. */
    private void report(String mac, UUID uuid, byte[] value) {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits, e.g. bytes 0x01 0xAF give "01AF"; a null value gives
        // an empty string.
        for (byte b : value == null ? new byte[0] : value) hex.append(String.format("%02X", b));
        // Level comes from the general service, the rest from the private service; reports from
        // any other characteristic post nothing.
        if (uuid.equals(ConfigUtils.characteristic(ConfigUtils.GENERAL_SERVICE, "Level"))) {
            post(RxResponseEvent.LEVEL, "mac", mac, "level", hex.toString());
        } else if (uuid.equals(ConfigUtils.characteristic(ConfigUtils.PRIVATE_SERVICE, "Number_status"))) {
            post(RxResponseEvent.USETIME, "mac", mac, "use_time", hex.toString());
        } else if (uuid.equals(ConfigUtils.characteristic(ConfigUtils.PRIVATE_SERVICE, "SkinStatus"))) {
            // A nonzero first byte means contact; an empty or null value counts as no contact.
            String contact = value != null && value.length > 0 && value[0] != 0 ? "touch" : "untouch";
            // Map.put returns the previous value, so the event is posted only when contact changes
            // or is first seen for that address.
            if (!contact.equals(touch.put(mac, contact))) post(RxResponseEvent.SKIN_TOUCH, "mac", mac, "touch", contact);
        } else if (uuid.equals(ConfigUtils.characteristic(ConfigUtils.PRIVATE_SERVICE, "RealTimeStatus"))) {
            boolean first = mac.equals(initMac);
            if (first) initMac = null;
            post(first ? RxResponseEvent.STATE_STATUS : RxResponseEvent.STATE_NOW_REAL, "mac", mac, "state", hex.toString());
        }
    }

    private void post(RxResponseEvent what, String... keysAndValues) {
        Bundle data = new Bundle();
        // Keys and values pair by position; an odd trailing key is dropped, e.g. ("mac", m, "x")
        // stores only mac.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        RxBus.getInstance().post(new ResponseEvent(what, data));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results are handled on the main thread, in the order they arrive.
            handler.post(() -> found(result));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> connectionChanged(gatt, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = gatt.getDevice().getAddress();
            handler.post(() -> {
                // done runs whatever the status, so a failed discovery still frees the queue.
                if (status == BluetoothGatt.GATT_SUCCESS) post(RxResponseEvent.STATE_REAL_CONNECTED, "ConnectMAC", mac);
                done(mac);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            String mac = gatt.getDevice().getAddress();
            // The value is taken here in the callback, since a later read or notification may
            // replace the characteristic's value before the handler runs.
            byte[] value = c.getValue();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) report(mac, c.getUuid(), value);
                done(mac);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            String mac = gatt.getDevice().getAddress();
            byte[] value = c.getValue();
            // Notifications are not queued operations, so they never call done.
            handler.post(() -> report(mac, c.getUuid(), value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            String mac = gatt.getDevice().getAddress();
            // Null for characteristics outside WRITTEN, which then post no event.
            RxResponseEvent event = WRITTEN.get(c.getUuid());
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && event != null) post(event, "mac", mac);
                done(mac);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            String mac = gatt.getDevice().getAddress();
            // Only ends the operation; notification toggles post no event.
            handler.post(() -> done(mac));
        }
    };
}
