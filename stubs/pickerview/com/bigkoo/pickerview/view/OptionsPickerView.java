// Stands in for Android-PickerView's com.bigkoo.pickerview.view.OptionsPickerView (written from the app's callers
// UserInforActivity and SetActivity): one NumberPicker, put into the layout's options_container, shows the items'
// getPickerViewText (toString for other items); returnData hands the chosen index to the OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;
import com.welrinor.medical.R;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final NumberPicker wheel;

    public OptionsPickerView(OptionsPickerBuilder b) {
        super(b.context, LayoutInflater.from(b.context).inflate(b.layoutRes, null), b.outSideCancelable);
        listener = b.listener;
        wheel = new NumberPicker(b.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        ((ViewGroup) content.findViewById(R.id.options_container)).addView(wheel);
        if (b.customListener != null) b.customListener.customLayout(content);
    }

    public void setPicker(List<T> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            T item = items.get(i);
            names[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, names.length - 1));
        if (names.length > 0) wheel.setDisplayedValues(names);
    }

    public void setSelectOptions(int option) {
        wheel.setValue(option);
    }

    public void returnData() {
        // Passes 0 for the second and third options and the content view as v, and calls the
        // listener with no null check. The library instead reports all three wheels and the
        // clicked view.
        listener.onOptionsSelect(wheel.getValue(), 0, 0, content);
    }
}
