// Stands in for the pulse physiotherapy device that the app reaches over Bluetooth LE through BleService (written from
// the app's callers: BleService, ConfigUtils, DataUtils and the device screens). Through Robolectric's Bluetooth shadows
// it advertises the private service under its name, accepts the GATT connection, offers the services of ConfigUtils,
// answers reads, notifies level, usage (sessions and minutes), skin contact and real-time status, and acts on the
// command frames of DataUtils (start, pause, stop, strength, mode, time), counting the remaining time down each second.
package com.welrinor.medical.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrinor.medical.util.ConfigUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.welrinor.medical.util.ConfigUtils.GENERAL_SERVICE;
import static com.welrinor.medical.util.ConfigUtils.PRIVATE_SERVICE;
import static org.robolectric.Shadows.shadowOf;

public class TherapyDevice {
    public final String mac;
    /** Battery %, sessions started, seconds of use, remaining seconds, strength 0..255, mode (1..6 as in Start). */
    public int level = 80, sessions = 5, seconds = 75 * 60, remain, strength, mode = 1;
    public boolean running, touch = true;
    /** Every command frame the app wrote, as hex text. */
    public final List<String> commands = new ArrayList<>();

    private final BluetoothGattService general = new BluetoothGattService(UUID.fromString(GENERAL_SERVICE), 0);
    private final BluetoothGattService own = new BluetoothGattService(UUID.fromString(PRIVATE_SERVICE), 0);
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Switches the phone's Bluetooth on and puts a device in range: a scan under way, and every later one, finds it. */
    public static TherapyDevice inRange(String mac, String name) {
        return new TherapyDevice(mac, name);
    }

    private TherapyDevice(String mac, String name) {
        this.mac = mac;
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(general, GENERAL_SERVICE, "Level", notify);
        add(own, PRIVATE_SERVICE, "SkinStatus", notify);
        add(own, PRIVATE_SERVICE, "RealTimeStatus", notify);
        add(own, PRIVATE_SERVICE, "Number_status", BluetoothGattCharacteristic.PROPERTY_READ);
        for (String command : new String[]{"Start", "Stop", "Pause", "Intension", "Model", "Time"}) {
            add(own, PRIVATE_SERVICE, command, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        refresh();
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advert(name)), -50, 0);
        ShadowBluetoothLeScanner air = shadowOf(adapter.getBluetoothLeScanner());
        air.addScanResult(advert);
        for (ShadowBluetoothLeScanner.ScanParams scan : air.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(advert)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
    }

    public void setLevel(int level) {
        this.level = level;
        changed(ConfigUtils.characteristic(GENERAL_SERVICE, "Level"));
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
        changed(ConfigUtils.characteristic(PRIVATE_SERVICE, "SkinStatus"));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private static void add(BluetoothGattService service, String key, String name, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(ConfigUtils.characteristic(key, name), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(ConfigUtils.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
    }

    /** Flags, the complete list of 128-bit service UUIDs (the private service) and the complete name. */
    private static byte[] advert(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        UUID uuid = UUID.fromString(PRIVATE_SERVICE);
        return ByteBuffer.allocate(23 + text.length).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits())
                .put((byte) (text.length + 1)).put((byte) 9).put(text).array();
    }

    /** A new connection from the app: offers the services and accepts it shortly after. */
    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt link = shadowOf(connection);
        gatt = connection;
        app = link.getGattCallback();
        notifying.clear();
        link.setGattCallback(relay);
        for (BluetoothGattService service : new BluetoothGattService[]{general, own}) {
            link.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) link.allowCharacteristicNotification(c);
        }
        handler.post(() -> link.notifyConnection(mac));
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = general.getCharacteristic(uuid);
        return c != null ? c : own.getCharacteristic(uuid);
    }

    private void set(String name, byte... value) {
        characteristic(ConfigUtils.characteristic(name.equals("Level") ? GENERAL_SERVICE : PRIVATE_SERVICE, name)).setValue(value);
    }

    /** The values the app reads or is notified of (frames as in DataUtils). */
    private void refresh() {
        set("Level", (byte) level);
        set("SkinStatus", (byte) (touch ? 1 : 0));
        set("RealTimeStatus", (byte) 0x10, (byte) (remain >> 8), (byte) remain, (byte) strength, (byte) mode,
                (byte) (running ? 1 : 0));
        set("Number_status", ByteBuffer.allocate(9).put((byte) 0x11).putInt(sessions).putInt(seconds / 60).array());
    }

    /** Refreshes the values and notifies the one that changed, if the app asked for its notifications. */
    private void changed(UUID uuid) {
        refresh();
        handler.post(() -> {
            BluetoothGattCharacteristic c = characteristic(uuid);
            if (gatt != null && notifying.contains(uuid)) app.onCharacteristicChanged(gatt, c, c.getValue());
        });
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            seconds++;
            running = --remain > 0;
            changed(ConfigUtils.characteristic(PRIVATE_SERVICE, "RealTimeStatus"));
            if (running) handler.postDelayed(this, 1000);
        }
    };

    private void command(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) hex.append(String.format("%02X", b));
        commands.add(hex.toString());
        boolean was = running;
        switch (frame[0]) {
            case 1:
                remain = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
                strength = frame[3] & 0xFF;
                mode = frame[4];
                running = remain > 0;
                if (running && !was) sessions++;
                break;
            case 2:
                running = false;
                remain = 0;
                break;
            case 3:
                running = frame[1] != 0 && remain > 0;
                break;
            case 4:
                strength = frame[1] & 0xFF;
                break;
            case 5:
                mode = frame[1];
                break;
            case 6:
                remain = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
                break;
        }
        if (running && !was) handler.postDelayed(tick, 1000);
        if (!running) handler.removeCallbacks(tick);
        changed(ConfigUtils.characteristic(PRIVATE_SERVICE, "RealTimeStatus"));
    }

    /** Sits between the connection and the app's callback, to see what the app writes. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) notifying.clear();
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            command(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying.add(uuid);
            else notifying.remove(uuid);
            app.onDescriptorWrite(g, d, status);
            changed(uuid);
        }
    };
}
