package com.welrinor.medical.base;

import android.app.ProgressDialog;

import com.trello.rxlifecycle.components.RxFragment;
import com.welrinor.medical.R;

/**
 * Base of the tab and detail fragments (framework fragments, as their activities' FragmentManager holds them):
 * rxlifecycle's bindToLifecycle and the progress dialog shown while a request runs.
 */
public class BaseFragment extends RxFragment {
    private ProgressDialog mProgressDialog;

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.dialog_loading));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        super.onDestroyView();
    }
}
