package com.welrinor.medical.util.netutils.bean;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * User-values reply: one "inforDetail" element per stored attribute.
 */
@Root(strict = false)
public class UerInforXML {

    /**
     * The list starts empty, so a reply with no inforDetail elements leaves it empty rather than
     * null; inline means the entries sit directly under the root, with no wrapper element.
     */
    @ElementList(entry = "inforDetail", required = false, inline = true)
    private List<UerInforDetailXML> inforDetail = new ArrayList<>();

    public List<UerInforDetailXML> getInforDetail() {
        return inforDetail;
    }

    public void setInforDetail(List<UerInforDetailXML> inforDetail) {
        this.inforDetail = inforDetail;
    }
}
