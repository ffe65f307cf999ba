/*
 * Simple XML fills name and value from child elements of the same names; because required is
 * false, a missing element leaves its field null, and because strict is false, unknown children
 * are skipped.
 */
package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One user attribute as a name/value pair (nickname, gender, avatar, customerPhone ...).
 */
@Root(name = "inforDetail", strict = false)
public class UerInforDetailXML {

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
