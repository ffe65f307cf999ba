/*
 * Maps a reply holding a single optional retCode element, kept as raw text and null when the
 * element is missing.
 */
package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;

public class RemoveDeviceXML {
    @Element(required = false)
    private String retCode;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }
}
