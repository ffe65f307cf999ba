// Stands in for Android-PickerView's com.bigkoo.pickerview.listener.CustomListener (written from the app's callers
// UserInforActivity, SetActivity): given the view inflated from setLayoutRes, to bind its buttons.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
