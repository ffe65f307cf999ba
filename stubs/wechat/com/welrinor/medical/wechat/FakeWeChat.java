// Stands in for WeChat itself behind the WeChat open SDK's IWXAPI (com.tencent.mm.opensdk.openapi.IWXAPI), written
// from the app's callers (LoginMainActivity, SetActivity, wxapi.WXEntryActivity, MyApplication): WeChat is reported
// installed, and an auth request (SendAuth.Req) is answered the way WeChat does, by starting the app's
// wxapi.WXEntryActivity with a SendAuth.Resp (ERR_OK, a fresh code) that its handleIntent hands to the activity.
// One instance is one WeChat user: its codes are "<user>.<fresh part>", which the server stand-in maps to that
// user's one openid.
// The tests and the start put it into MyApplication.mWxApi: MyApplication.mWxApi = new FakeWeChat(context).
package com.welrinor.medical.wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.utils.ILog;

import java.util.UUID;

public class FakeWeChat implements IWXAPI {
    private final Context context;
    private final String user = fresh();

    public FakeWeChat(Context context) {
        this.context = context;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req)) return false;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = user + "." + fresh();
        resp.state = ((SendAuth.Req) req).state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String pkg = context.getPackageName();
        context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return false;
        handler.onResp(new SendAuth.Resp(extras));
        return true;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean registerApp(String appId, long flags) {
        return true;
    }

    @Override
    public void unregisterApp() {
    }

    @Override
    public int getWXAppSupportAPI() {
        return 0;
    }

    @Override
    public boolean openWXApp() {
        return true;
    }

    @Override
    public boolean sendResp(BaseResp resp) {
        return false;
    }

    @Override
    public void detach() {
    }

    @Override
    public void setLogImpl(ILog log) {
    }
}
