/*
 * Pairs an event kind from the nested RxResponseEvent enum with an optional Bundle payload. The
 * one-argument constructor leaves data null, so receivers must null-check it before reading it.
 */
package com.welrinor.medical.util;

import android.os.Bundle;

public class ResponseEvent {
    public  ResponseEvent(RxResponseEvent what){
        this.what=what;
    }
    public  ResponseEvent(RxResponseEvent what, Bundle data){
        this.what=what;
        this.data=data;
    }
    /**
     * Both fields are public and mutable, so any holder can change them after the event is
     * created.
     */
    public RxResponseEvent what;
    public Bundle data;
    public enum RxResponseEvent {
       STATE_CONNECTED,
       STATE_CONNECTED_FAIL,
       STATE_DISCONNECTED,
       USETIME,
       LEVEL,
       STATE_REAL_CONNECTED,
       STATE_NOW_REAL,

       STATE_ACTION_START,
       STATE_ACTION_STOP,
       STATE_ACTION_MODEL,
       STATE_ACTION_STRENGTH,
       STATE_ACTION_TIME,
       STATE_ACTION_STATE,
       ACTION_TO_READ,
       UPDATE_LOCAL_DATA   ,//更新本地数据，
       LOAD_LOCAL_DATA,
       LOAD_NEXT_DATA,
       CANCEL_DIALOG_LOCAL_DATA,
       ACTION_TO_READ_STATE,
       STATE_STATUS,
       SKIN_TOUCH,
       REFLASHSCAN,
       SEEKBARCANCLE
    }
}
