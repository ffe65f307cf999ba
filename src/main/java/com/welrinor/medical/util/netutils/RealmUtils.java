/*
 * Stores Bluetooth devices (DeviceDto) and network devices (NetDeviceDto) in the local Realm
 * database, using the same pattern for each: insert or update by address, read all or by user,
 * delete one by address and user, or delete everything. All work goes through one Realm instance
 * opened when the object is built. That instance belongs to the thread that created it, so every
 * call must come from that thread, and closeRealm must be called when finished. List reads return
 * detached copies that stay usable after closing. Single lookups return live objects that become
 * invalid once the Realm is closed.
 */
package com.welrinor.medical.util.netutils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.model.dto.NetDeviceDto;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

public class RealmUtils {

    /**
     * Opened once per RealmUtils object on the constructing thread, which requires the default
     * Realm configuration to be set up first; every getDefaultInstance needs a matching close,
     * which closeRealm provides.
     */
    public Realm realm = Realm.getDefaultInstance();

    /**
     * 关闭Realm
     */
    public void closeRealm() {
        // Checking isClosed first makes a second closeRealm call a no-op instead of an error.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * 判断Realm是否关闭
     */
    public boolean isCloseReam() {
        boolean closed = realm.isClosed();
        return closed;
    }

    // 按address新增或更新设备
    public void addOrUpdateDeviceAction(final DeviceDto dto) {
        Log.e("LOG_TAG", "当前线程操作：" + Thread.currentThread().getName());
        Log.e("LOG_TAG_INIT", "数据库修改time:"+dto.getRemainTime()+"mac:"+dto.getAddress()+"level:"+dto.getLevel()+"mode:"+dto.getMode()+"strength:"+dto.getStrength()+"isStart"+dto.getIsStart());
        // When the address is null the method writes nothing at all, because address is the only
        // key used to find an existing record.
        if (dto.getAddress() != null) {
            // executeTransaction runs the block right away on the calling thread and commits at
            // the end; if the block throws, the whole update is cancelled.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    DeviceDto action = realm.where(DeviceDto.class)
                            .equalTo("address", dto.getAddress())
                            .findFirst();
                    if (action != null) {
                        action.setStrength(dto.getStrength());
                        action.setDevId(dto.getDevId());
                        action.setAddress(dto.getAddress());
                        action.setIsConnect(dto.getIsConnect());
                        action.setTimes(dto.getTimes());
                        action.setTime(dto.getTime());
                        if(!TextUtils.equals(dto.getLevel(),"0")){
                            action.setLevel(dto.getLevel());
                        }
                        action.setRssi(dto.getRssi());
                        action.setName(dto.getName());
                        action.setVersion(dto.getVersion());
                        action.setUserId(dto.getUserId());
                        action.setIsConnect(dto.getIsConnect());
                        action.setIsStart(dto.getIsStart());
                        action.setMode(dto.getMode());
                        action.setRemainTime(dto.getRemainTime());
                        realm.copyToRealm(action);
                    } else {
                        // createObject adds a new, empty managed row inside this transaction, and
                        // the setters below fill it field by field.
                        DeviceDto deviceDto = realm.createObject(DeviceDto.class);
                        deviceDto.setStrength(dto.getStrength());
                        deviceDto.setDevId(dto.getDevId());
                        deviceDto.setAddress(dto.getAddress());
                        deviceDto.setTimes(dto.getTimes());
                        deviceDto.setTime(dto.getTime());
                        deviceDto.setLevel(dto.getLevel());
                        deviceDto.setRssi(dto.getRssi());
                        deviceDto.setName(dto.getName());
                        deviceDto.setVersion(dto.getVersion());
                        deviceDto.setUserId(dto.getUserId());
                        deviceDto.setIsConnect(dto.getIsConnect());
                        deviceDto.setIsStart(dto.getIsStart());
                        deviceDto.setMode(dto.getMode());
                        deviceDto.setRemainTime(dto.getRemainTime());
                        realm.copyToRealm(deviceDto);
                    }
                }
            });
        }

    }

    // 获取deviceAction
    public List<DeviceDto> getAllDeviceActionByUserId(String userId) {
        // The query runs against the live Realm; when no record has the userId, the result is
        // empty and the method returns an empty list.
        RealmResults<DeviceDto> deviceDtoRealmResults = realm.where(DeviceDto.class)
                .equalTo("userId", userId)
                .findAll();

        // copyFromRealm detaches the rows, so the list survives closeRealm and can go to other
        // threads, but changing it does not change the database.
        List<DeviceDto> deviceDtoList = realm.copyFromRealm(deviceDtoRealmResults);
        return deviceDtoList;
    }

    public List<DeviceDto> getAllDeviceAction() {
        RealmResults<DeviceDto> deviceDtoRealmResults = realm.where(DeviceDto.class)
                .findAll();

        List<DeviceDto> deviceDtoList = realm.copyFromRealm(deviceDtoRealmResults);
        return deviceDtoList;
    }

    /**
     * Unlike the list readers, this returns the live object or null. It reflects later writes, but
     * using it after closeRealm or on another thread fails.
     */
    public DeviceDto getDeviceAction(String address) {
        DeviceDto deviceDto = null;

        RealmQuery<DeviceDto> deviceDtoRealmQuery = realm.where(DeviceDto.class)
                .equalTo("address", address);
        if (deviceDtoRealmQuery != null) {
            deviceDto = deviceDtoRealmQuery
                    .findFirst();
        }

        return deviceDto;
    }

    /**
     * Both address and userId must match, so a device saved under another user is not returned
     * even when its address matches.
     */
    public  DeviceDto getDeviceAction(String address,String userId) {
        DeviceDto deviceDto = realm.where(DeviceDto.class).equalTo("address",address)
                .equalTo("userId",userId)
                .findFirst();
        return deviceDto;
    }

    // 根据address和userId删除数据
    public void deleteDeviceAction(final String address, final String userId) {
        // Synchronous delete of at most one record; when nothing matches both fields, the
        // transaction commits without changes.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DeviceDto device = realm.where(DeviceDto.class)
                        .equalTo("address", address)
                        .equalTo("userId", userId)
                        .findFirst();
                if (device != null) {
                    device.deleteFromRealm();
                }
            }
        });
    }

    // 删除全部数据
    public void deleteAllDeviceActon(Context context) {
        // The async transaction opens its own Realm (bgRealm) on a background thread and returns
        // at once, so a read made just after this call may still see the rows. The success and
        // error callbacks are empty, so the caller gets no signal of completion or failure.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                RealmResults<DeviceDto> results = bgRealm.where(DeviceDto.class)
                        .findAll();
                results.deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
            }
        });
    }

    // 按address新增或更新网络设备
    public void addOrUpdateNetDeviceAction(final NetDeviceDto dto) {
        Log.e("LOG_TAG_INIT_net", "数据库修改time:"+dto.getRemainTime()+"isconnect"+dto.getIsConnect()+"mode:"+dto.getMode()+"strength:"+dto.getStrength()+"isStart"+dto.getIsStart());
        // Same upsert pattern as addOrUpdateDeviceAction, keyed on address and skipped when the
        // address is null.
        if (dto.getAddress() != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    NetDeviceDto action = realm.where(NetDeviceDto.class)
                            .equalTo("address", dto.getAddress())
                            .findFirst();
                    if (action != null) {
                        action.setStrength(dto.getStrength());
                        action.setDevId(dto.getDevId());
                        action.setAddress(dto.getAddress());
                        action.setIsConnect(dto.getIsConnect());
                        action.setTimes(dto.getTimes());
                        action.setTime(dto.getTime());
                        // Unlike the DeviceDto upsert, there is no "0" check here, so every
                        // incoming level, "0" and null included, overwrites the stored one.
                        action.setLevel(dto.getLevel());
                        action.setRssi(dto.getRssi());
                        action.setName(dto.getName());
                        action.setVersion(dto.getVersion());
                        action.setUserId(dto.getUserId());
                        action.setIsConnect(dto.getIsConnect());
                        action.setIsStart(dto.getIsStart());
                        action.setMode(dto.getMode());
                        action.setRemainTime(dto.getRemainTime());
                        realm.copyToRealm(action);
                    } else {
                        NetDeviceDto deviceDto = realm.createObject(NetDeviceDto.class);
                        deviceDto.setStrength(dto.getStrength());
                        deviceDto.setDevId(dto.getDevId());
                        deviceDto.setAddress(dto.getAddress());
                        deviceDto.setTimes(dto.getTimes());
                        deviceDto.setTime(dto.getTime());
                        deviceDto.setLevel(dto.getLevel());
                        deviceDto.setRssi(dto.getRssi());
                        deviceDto.setName(dto.getName());
                        deviceDto.setVersion(dto.getVersion());
                        deviceDto.setUserId(dto.getUserId());
                        deviceDto.setIsConnect(dto.getIsConnect());
                        deviceDto.setIsStart(dto.getIsStart());
                        deviceDto.setMode(dto.getMode());
                        deviceDto.setRemainTime(dto.getRemainTime());
                        realm.copyToRealm(deviceDto);
                    }
                }
            });
        }

    }

    public List<NetDeviceDto> getAllNetDeviceAction() {
        RealmResults<NetDeviceDto> deviceDtoRealmResults = realm.where(NetDeviceDto.class)
                .findAll();

        // Detached copies, as in getAllDeviceAction, so the list stays valid after the Realm is
        // closed.
        List<NetDeviceDto> deviceDtoList = realm.copyFromRealm(deviceDtoRealmResults);
        return deviceDtoList;
    }
    public NetDeviceDto getNetDeviceDtoAction(String mac) {
        // The mac argument is matched against the address field; the result is the live object or
        // null, valid only while this Realm is open.
        NetDeviceDto netDeviceDto = realm.where(NetDeviceDto.class).equalTo("address",mac).findFirst();
        return netDeviceDto;
    }



    public List<NetDeviceDto> getAllNetDeviceDtoActionByUserId(String userId) {
        RealmResults<NetDeviceDto> deviceDtoRealmResults = realm.where(NetDeviceDto.class)
                .equalTo("userId", userId)
                .findAll();

        List<NetDeviceDto> deviceDtoList = realm.copyFromRealm(deviceDtoRealmResults);
        return deviceDtoList;
    }


    // 根据address和userId删除数据
    public void deleteNetDeviceAction(final String address, final String userId) {
        // Synchronous, and deletes only when both address and userId match, like
        // deleteDeviceAction.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NetDeviceDto device = realm.where(NetDeviceDto.class)
                        .equalTo("address", address)
                        .equalTo("userId", userId)
                        .findFirst();
                if (device != null) {
                    device.deleteFromRealm();
                }
            }
        });
    }

    // 删除全部数据
    public void deleteAllNetDeviceActon() {
        // Asynchronous on a background Realm, like deleteAllDeviceActon, and it returns before the
        // rows are gone.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                RealmResults<NetDeviceDto> results = bgRealm.where(NetDeviceDto.class)
                        .findAll();
                results.deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
            }
        });
    }


}
