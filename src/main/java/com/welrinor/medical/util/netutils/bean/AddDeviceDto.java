/*
 * Gson fills code and msg from the reply keys of the same names; a reply without code leaves it at
 * 0, and one without msg leaves msg null.
 */
package com.welrinor.medical.util.netutils.bean;

/**
 * JSON reply of user/product/add: {code, msg}.
 */
public class AddDeviceDto {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
