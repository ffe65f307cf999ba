package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Root;

/**
 * Reply whose content no caller reads; strict is false so any reply body maps onto it.
 */
@Root(strict = false)
public class VerificationCodeXML {
}
