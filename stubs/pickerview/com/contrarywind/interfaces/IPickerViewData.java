// Stands in for Android-PickerView's com.contrarywind.interfaces.IPickerViewData (written from the app's callers:
// model.CardBean implements it; OptionsPickerView shows each item's getPickerViewText).
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
