/*
 * Process-wide singleton that holds session state (login flag, user name, id, token, app id), the
 * currently selected device, a list of scanned devices and a handle to the bound BleService.
 * onCreate publishes the instance, then registers with the WeChat SDK, applies the saved language,
 * initializes Realm, Fresco and Stetho, and binds BleService. mService is filled asynchronously by
 * conn, so getmService returns null until the binding completes. keepSession writes the session
 * both to fields and to SharedPreferences.
 */
package com.welrinor.medical;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welrinor.medical.activity.server.BleService;
import com.welrinor.medical.model.dto.DeviceDto;
import com.welrinor.medical.util.ConfigUtils;
import com.welrinor.medical.util.LanguageType;
import com.welrinor.medical.util.LanguageUtil;
import com.welrinor.medical.util.SharedPreferencesUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.stetho.Stetho;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application{

    private static MyApplication instance;

    private String userId;
    private String userName;
    /**
     * Starts as true before any session is restored or saved.
     */
    private boolean mIsLogin = true;
    private BleService mService;
    public static IWXAPI mWxApi;

    private DeviceDto mActoinDevice;
    private List<DeviceDto> mDataScanDevice = new ArrayList<>();
    private String mToken;
    /**
     * Holds "1008" until setAppId replaces it.
     */
    private String AppId = "1008";

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set first because changeLanguage reads the application through getInstance().
        instance = this;
        registToWX();
        changeLanguage();
        Realm.init(this);
        Fresco.initialize(this);
        Stetho.initializeWithDefaults(this);

        Intent intent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts BleService if it is not already running; the result arrives
        // later in conn.onServiceConnected.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);

    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public void changeLanguage(){
        String lang = (String) SharedPreferencesUtils.getParam(getInstance(), "language",
                LanguageType.CHINESE.getLanguage());
        // The saved language, which defaults to Chinese when no "language" preference exists, is
        // applied here only below Android N (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(getInstance(), lang);
        }
    }

    public String getUserId_2() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean ismIsLogin() {
        return mIsLogin;
    }

    public void setmIsLogin(boolean mIsLogin) {
        this.mIsLogin = mIsLogin;
    }

    private void registToWX() {
        // 创建 IWXAPI 实例并将应用注册到微信
        mWxApi = WXAPIFactory.createWXAPI(this,
                ConfigUtils.WEIXIN_APPID, false);
        mWxApi.registerApp(ConfigUtils.WEIXIN_APPID);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    /** Keeps a signed-in (or newly registered) account's session: login flag, user name, id and token, here and in the stored prefs. */
    public void keepSession(String userName, String userId, String token) {
        // The in-memory fields are updated first, then the same four values are persisted under
        // the keys isLogin, token, userName and userId.
        setmIsLogin(true);
        setUserName(userName);
        setUserId(userId);
        setmToken(token);
        SharedPreferencesUtils.setParam(this, "isLogin", true);
        SharedPreferencesUtils.setParam(this, "token", token);
        SharedPreferencesUtils.setParam(this, "userName", userName);
        SharedPreferencesUtils.setParam(this, "userId", userId);
    }

    public BleService getmService() {
        return mService;
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //service为BleService的onBind的返回值
            try {
                // If the binder is not a BleService.MyBinder, the cast throws, the message is
                // logged and mService stays null.
                BleService.MyBinder binder = (BleService.MyBinder)service;

                mService = binder.getService();
            }catch (Exception ex){
                Log.e("LOG_TAG_APP", "mService" + ex.getMessage() );
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * The lock only guards this read; instance is assigned once in onCreate.
     */
    public static synchronized MyApplication getInstance(){
        return instance;
    }

    /**
     * Returns the stored list itself, so changes made by callers are seen by every other user of
     * the application object.
     */
    public List<DeviceDto> getmDataScanDevice() {
        return mDataScanDevice;
    }

    public void setmDataScanDevice(List<DeviceDto> mDataScanDevice) {
        this.mDataScanDevice = mDataScanDevice;
    }

    public DeviceDto getmActoinDevice() {
        return mActoinDevice;
    }

    public void setmActoinDevice(DeviceDto mActoinDevice) {
        this.mActoinDevice = mActoinDevice;
    }
}
