/*
 * Makes RadioButtons anywhere under this layout, even inside nested rows, act as one group where
 * checking a button unchecks the others. Each added child goes through watch, which walks down
 * into view groups, gives id-less buttons a generated id and attaches the shared mButtonListener.
 * A button that is already checked when it is watched is run through that listener as if it had
 * just been checked. The listener records the checked button's id in mCheckedId, unchecks the
 * button that held it before and reports the new id.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit in nested layouts (rows of buttons): checking one
 * unchecks the others and reports its id to the OnCheckedChangeListener.
 */
public class RadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    /**
     * NO_ID until some button is checked; nothing in this class sets it back to NO_ID.
     */
    private int mCheckedId = View.NO_ID;
    /**
     * Set only while the listener unchecks the previous button, so that button's callback returns
     * at once.
     */
    private boolean mUnchecking;
    private OnCheckedChangeListener mListener;

    private final CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Unchecks and nested calls are ignored, so only a button turning on changes
            // mCheckedId.
            if (mUnchecking || !isChecked) {
                return;
            }
            // findViewById searches the whole subtree, so the previous button is found even in
            // another nested row; an id no longer present gives null and nothing is unchecked.
            View previous = mCheckedId == View.NO_ID ? null : findViewById(mCheckedId);
            // Checking the button that is already recorded skips the uncheck but still reports its
            // id.
            if (previous instanceof RadioButton && previous != button) {
                mUnchecking = true;
                ((RadioButton) previous).setChecked(false);
                mUnchecking = false;
            }
            mCheckedId = button.getId();
            if (mListener != null) {
                mListener.onCheckedChanged(RadioGroup.this, mCheckedId);
            }
        }
    };

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /** Every addView ends here; inflation adds a nested row only once its buttons are in it. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        watch(child);
    }

    private void watch(View view) {
        if (view instanceof RadioButton) {
            // The group tracks the checked button by id, so each button needs one; generateViewId
            // gives an id that does not clash with resource ids.
            if (view.getId() == View.NO_ID) {
                view.setId(View.generateViewId());
            }
            RadioButton button = (RadioButton) view;
            button.setOnCheckedChangeListener(mButtonListener);
            // A button declared checked in the layout becomes the group's choice; if two are
            // declared checked, the one added later wins and unchecks the first.
            if (button.isChecked()) {
                mButtonListener.onCheckedChanged(button, true);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                watch(group.getChildAt(i));
            }
        }
    }
}
