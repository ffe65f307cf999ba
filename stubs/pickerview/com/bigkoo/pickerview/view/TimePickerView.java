// Stands in for Android-PickerView's com.bigkoo.pickerview.view.TimePickerView (written from the app's caller
// UserInforActivity): a date picker (NumberPickers for year, month and day, as setType asks) with cancel and
// confirm buttons, shown as a Dialog; confirm hands the chosen Date to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;

    public TimePickerView(TimePickerBuilder b) {
        super(b.context, new LinearLayout(b.context), b.outSideCancelable);
        Context c = b.context;
        LinearLayout box = (LinearLayout) content;
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(c);
        Button cancel = new Button(c, null, android.R.attr.borderlessButtonStyle);
        cancel.setText(android.R.string.cancel);
        Button ok = new Button(c, null, android.R.attr.borderlessButtonStyle);
        ok.setText(android.R.string.ok);
        bar.addView(cancel);
        bar.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(ok);
        box.addView(bar);
        LinearLayout wheels = new LinearLayout(c);
        wheels.setGravity(Gravity.CENTER_HORIZONTAL);
        box.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Calendar now = Calendar.getInstance();
        // Years run from 1900 only to the current year, so later years cannot be picked, unlike
        // the library's default range, which ends at 2100.
        year = wheel(wheels, b.type[0], 1900, now.get(Calendar.YEAR), now.get(Calendar.YEAR));
        month = wheel(wheels, b.type[1], 1, 12, now.get(Calendar.MONTH) + 1);
        day = wheel(wheels, b.type[2], 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener changed = (p, oldVal, newVal) -> {
            Calendar first = Calendar.getInstance();
            first.clear();
            first.set(year.getValue(), month.getValue() - 1, 1);
            day.setMaxValue(first.getActualMaximum(Calendar.DAY_OF_MONTH));
            if (b.changeListener != null) b.changeListener.onTimeSelectChanged(getDate());
        };
        year.setOnValueChangedListener(changed);
        month.setOnValueChangedListener(changed);
        day.setOnValueChangedListener(changed);

        cancel.setOnClickListener(v -> {
            if (b.cancelListener != null) b.cancelListener.onClick(v);
            dismiss();
        });
        ok.setOnClickListener(v -> {
            b.listener.onTimeSelect(getDate(), v);
            dismiss();
        });
    }

    private static NumberPicker wheel(LinearLayout parent, boolean shown, int min, int max, int value) {
        NumberPicker p = new NumberPicker(parent.getContext());
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        p.setWrapSelectorWheel(false);
        p.setVisibility(shown ? View.VISIBLE : View.GONE);
        parent.addView(p);
        return p;
    }

    private Date getDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year.getValue(), month.getValue() - 1, day.getValue());
        return cal.getTime();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return (ViewGroup) content;
    }
}
