package com.welrinor.medical.util;

/**
 * One requestFault of an XML error reply, as SaxHelperUtils fills it: errorCode and errorMsg.
 */
public class ErrResponse {

    private String code;
    private String massage;

    public void setCode(String code) {
        this.code = code;
    }

    public String getMassage() {
        return massage;
    }

    public void setMassage(String massage) {
        this.massage = massage;
    }
}
