package com.welrinor.medical.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import com.trello.rxlifecycle.components.RxActivity;
import com.welrinor.medical.R;
import com.welrinor.medical.util.LanguageUtil;

/**
 * Base of every screen: rxlifecycle's bindToLifecycle, the progress dialog shown while a request runs, and on
 * API 24 and above the stored language (below 24 MyApplication and SetActivity apply it to the resources).
 */
public class BaseActivity extends RxActivity {
    private ProgressDialog mProgressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? LanguageUtil.attachBaseContext(newBase) : newBase);
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.dialog_loading));
            mProgressDialog.setCancelable(false);
        }
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
