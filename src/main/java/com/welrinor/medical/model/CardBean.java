package com.welrinor.medical.model;

import com.contrarywind.interfaces.IPickerViewData;

/**
 * One item of an options picker (gender, exercise level, language): the label it shows.
 */
public class CardBean implements IPickerViewData {

    private final String cardNo;

    /** id is the item's number in its list; nothing reads it back. */
    public CardBean(int id, String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    @Override
    public String getPickerViewText() {
        return cardNo;
    }
}
