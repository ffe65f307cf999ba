package com.welrinor.medical.util.netutils;

/**
 * JSON reply of api/address/addOrUpdateAddress: {code, msg}. No caller reads it yet.
 */
public class AddressDto {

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
