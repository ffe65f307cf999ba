package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One device attribute ("attrList" entry) as a name/value pair, e.g. mac or custom_name.
 */
@Root(name = "attrList", strict = false)
public class AttributeXML {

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
