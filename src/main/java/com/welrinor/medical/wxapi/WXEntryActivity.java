/*
 * Receives WeChat SDK callbacks: onCreate hands the launching intent to the shared API object in
 * MyApplication, which sends the result to onResp. For a successful login, the auth code is posted
 * on the RxBus singleton for subscribers elsewhere, and each handled outcome closes the activity
 * right away.
 */
package com.welrinor.medical.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.util.RxBus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调的类
 * 
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


	/**
	 * Compared against resp.getType() to tell login replies from share replies.
	 */
	private final static int RETURN_MSG_TYPE_LOGIN = 1;
	private final static int RETURN_MSG_TYPE_SHARE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mWxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("LOG_TAG", "错误信息 : " + resp.errStr);
		Log.e("LOG_TAG", "错误码 : " + resp.errCode);
		// Denied and cancelled share one branch, while other error codes match no case and leave
		// the activity open.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            if (RETURN_MSG_TYPE_SHARE == resp.getType()) {
                Log.e("LOG_TAG", "分享失败");
            } else {
                Log.e("LOG_TAG", "登陆失败");
            }
			finish();
			break;
        case BaseResp.ErrCode.ERR_OK:
            switch (resp.getType()) {
                case RETURN_MSG_TYPE_LOGIN:
                    // The cast holds only because the type was already checked as a login reply.
                    String code = ((SendAuth.Resp) resp).code;
                    Log.e("LOG_TAG", "code received");
                    //通过RxBus把微信返回的code发送出去
                    RxBus.getInstance().post(code);
                    finish();

                    break;
                case RETURN_MSG_TYPE_SHARE:
                    Log.e("LOG_TAG", "微信分享成功");
                    finish();
                    break;
            }
            break;
		}

	}
}
