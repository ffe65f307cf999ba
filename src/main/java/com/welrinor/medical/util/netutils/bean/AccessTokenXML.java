package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * WeChat token-exchange reply: access_token and openid, each null when the reply leaves it out.
 */
@Root(strict = false)
public class AccessTokenXML {

    @Element(required = false)
    private String access_token;

    @Element(required = false)
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
