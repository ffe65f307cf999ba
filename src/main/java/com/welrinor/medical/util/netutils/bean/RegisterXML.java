package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Root;

/**
 * Registration reply: the new account's user id and security token, as the login reply carries them. strict is
 * false so the other replies read into it (a password change) map onto it too.
 */
@Root(strict = false)
public class RegisterXML extends UerLoginXML {
}
