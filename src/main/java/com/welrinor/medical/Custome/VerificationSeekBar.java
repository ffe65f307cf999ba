package com.welrinor.medical.Custome;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The slide-to-verify bar: it moves only when the thumb itself is dragged; a touch elsewhere on
 * the track does not make it jump.
 */
public class VerificationSeekBar extends SeekBar {

    public VerificationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && getThumb() != null) {
            Rect thumb = getThumb().getBounds();
            float x = event.getX() - getPaddingLeft() + getThumbOffset();
            if (x < thumb.left || x > thumb.right) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
