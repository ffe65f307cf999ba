/*
 * Stores the server's copy of a device as its own Realm table, separate from the DeviceDto rows,
 * with the same persisted fields. Unlike DeviceDto it has no BluetoothDevice and no equals or
 * hashCode of its own, so two objects are equal only when they are the same object, even with
 * equal addresses. Every member is a plain field with a getter and setter.
 */
package com.welrinor.medical.model.dto;

import io.realm.RealmObject;

/**
 * The copy of a device kept on the server for the logged-in user (local database row, found by address and
 * userId; devId is the server's device id). Same fields as {@link DeviceDto}.
 */
public class NetDeviceDto extends RealmObject {
    private String address;
    private String name;
    private String userId;
    private String devId;
    private int isConnect;
    /**
     * No default here, unlike DeviceDto's "0", so level stays null until set.
     */
    private String level;
    private String time;
    private String times;
    private int mode;
    private int isStart;
    private int strength;
    private int remainTime;
    private int rssi;
    private String version;

    /**
     * Realm needs a public no-argument constructor to create objects from rows.
     */
    public NetDeviceDto() {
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
}
