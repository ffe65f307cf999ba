package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Login reply: the user id and the security token sent as secToken afterwards.
 */
@Root(strict = false)
public class UerLoginXML {

    @Element(required = false)
    private String userId;

    @Element(required = false)
    private String securityToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }
}
