// Stands in for Android-PickerView's com.bigkoo.pickerview.listener.OnTimeSelectChangeListener (written from the
// app's caller UserInforActivity): told the date each time a wheel of the date picker moves.
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
