/*
 * Holds one device's stored state and, when BleService builds it from a scan, the live
 * BluetoothDevice as well; apart from equality it is plain getters and setters. Realm persists
 * every field except device, which @Ignore keeps out of the database, so an object read back from
 * a row has device null. equals and hashCode both go by address alone, so contains or a HashSet
 * treat a scan result and a stored row with the same address as one device, even if every other
 * field differs.
 */
package com.welrinor.medical.model.dto;

import android.bluetooth.BluetoothDevice;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * A Bluetooth therapy device known on this phone (local database row, found by address and userId), and also a
 * scan result, then carrying the scanned {@link BluetoothDevice} (not stored).
 * isConnect and isStart: 1 = connected / running, 0 = not. level: battery percent as a decimal string.
 */
public class DeviceDto extends RealmObject {
    /**
     * The identity used by equals and hashCode; BleService fills it with the Bluetooth address.
     */
    private String address;
    private String name;
    private String userId;
    private String devId;
    private int isConnect;
    /**
     * Defaults to "0", the same value BleService sets on a newly scanned device, so level is not
     * null before a battery report.
     */
    private String level = "0";
    private String time;
    private String times;
    private int mode;
    private int isStart;
    private int strength;
    private int remainTime;
    private int rssi;
    private String version;
    @Ignore
    private BluetoothDevice device;

    /**
     * Realm needs a public no-argument constructor to create objects from rows.
     */
    public DeviceDto() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getIsConnect() {
        return isConnect;
    }

    public void setIsConnect(int isConnect) {
        this.isConnect = isConnect;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getIsStart() {
        return isStart;
    }

    public void setIsStart(int isStart) {
        this.isStart = isStart;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** The same device when the addresses are equal (scan results are compared with stored rows this way). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Objects with a null address equal only themselves.
        return o instanceof DeviceDto && address != null && address.equals(((DeviceDto) o).address);
    }

    @Override
    public int hashCode() {
        // Without an address the identity hash matches equals, which then accepts only the same
        // object; changing address after an object is put in a HashSet makes the set lose it.
        return address == null ? System.identityHashCode(this) : address.hashCode();
    }
}
