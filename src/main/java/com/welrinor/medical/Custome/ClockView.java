/*
 * A custom Android view that draws a circular dial and lets the user set a value from 0 to 100 by
 * dragging around it. The dial has tick marks, a background ring, a highlighted arc running
 * clockwise from 12 o'clock and a rotating triangle cursor. onMeasure and onSizeChanged compute
 * the centre, radii and stroke widths. onDraw runs four helpers that share mCanvas and the
 * transforms they leave on it, then requests another frame. Touches are turned into degrees
 * clockwise from the top and stored in arc_finish_radians and mTriangleDegree; a drag that crosses
 * the top is pinned at an end, and progress goes to the listener when a drag is pinned or
 * released. setRadius, setRadiusClick and resetValue move the position from code, and
 * setState(true) makes the view ignore touches.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welrinor.medical.R;

public class ClockView extends View {

    private static final String STATE_PARENT = "parent";
    private static final String STATE_ANGLE = "angle";
    /**
     * Half of the shorter measured side, set in onMeasure; touches count only between 0.2 and 1.0
     * of this distance from the centre.
     */
    private float mTranslationOffset;
    /**
     * Half of the shorter padded side, set in onSizeChanged; tick length, stroke widths and the
     * triangle are scaled from it.
     */
    private int mRadius;
    /**
     * Angle in radians, either from Math.atan2 or from calculateAngleFromRadians; straight up is
     * -π/2 from a touch and 3π/2 when converted from 0 degrees, which is the same direction.
     */
    private float mAngle;

    /**
     * 第一个圆环画笔
     */
    private final Paint mScaleLinePaint;
    private final Paint mScaleLinePaint2;
    private final Paint mTrianglePaint;
    private final Paint mScaleArcPaint;
    private final Paint mScaleArc2Paint;
    private final Paint mCursorPaint;
    /**
     * Progress from 0 to 100 held as text, parsed back to an int for each listener call.
     */
    private String mValue;

    /**
     * Insets of the dial's square; each one is the horizontal centre minus mRadius plus the
     * matching padding.
     */
    private float mPaddingLeft;
    private float mPaddingRight;
    private float mPaddingTop;
    private float mPaddingBottom;
    /**
     * One tenth of mRadius; ticks are 3.5 times this long and the rings sit 1.5 times this inside
     * the square.
     */
    private float mScaleLength;
    private final Bitmap mTimeBgBitmap;

    private boolean mIsStart = false;
    private final Rect mTextRect = new Rect();
    private final RectF mScaleArcRectF = new RectF();
    private final RectF mScaleArc2RectF = new RectF();
    private final Path mTrianglePath = new Path();
    /**
     * Canvas rotation, in degrees, applied before the cursor triangle is drawn.
     */
    private float mTriangleDegree;
    private final RectF mCircleRectangle = new RectF(),
            mCircleInRectangle = new RectF();
    /**
     * Dial centre for both drawing and touch: X is half the shorter side and Y is half the longer
     * side, so an 800 by 1000 view puts it at (400, 500).
     */
    private float mTranslationOffset_Y, mTranslationOffset_X;
    private float mSeekBarRadius;
    private float mCircleRadius;
    /**
     * Set at the start of each onDraw so the draw helpers can share it; it holds a live canvas
     * only during that call.
     */
    private Canvas mCanvas;

    /**
     * True from ACTION_DOWN until release, or until a drag is pinned at an end. MOVE events are
     * skipped while it is false, and setRadius and setRadiusClick do nothing while it is true.
     */
    private boolean mUserIsMovingPointer = false;

    /**
     * Shown position in whole degrees clockwise from 12 o'clock, kept from 0 to end_arc; 90 is 3
     * o'clock and 360 is a full turn.
     */
    private int arc_finish_radians;

    private static final String LOG_TAG_ACTION = "LOG_TAG_ACTION";

    /**
     * Progress scale: a full 360 degree turn maps to 100.
     */
    private final int max = 100;
    /**
     * Usable range, in the same degrees as arc_finish_radians; 0 and 360 make the whole circle
     * usable.
     */
    private int start_arc = 0;
    private int end_arc = 360;
    /**
     * Degree position at the previous MOVE, compared with the current one to find the direction
     * and to detect a crossing of 12 o'clock.
     */
    private int last_radians = 360;
    /**
     * Pin flags: while one is set, the value is held at that end of the range; both are cleared on
     * ACTION_DOWN or when the drag comes back into range.
     */
    private boolean block_end = false;
    private boolean mOverStart = false;
    private boolean block_start = false;
    private final RectF mColorCenterHaloRectangle = new RectF();
    /**
     * x of the previous handled touch relative to the centre; near the top of the dial, a larger x
     * means clockwise motion.
     */
    private float lastX;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colours come from the ClockView styleable attributes, with built-in defaults when the
        // layout sets none.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClockView, 0, 0);
        int mLinesColor = a.getColor(R.styleable.ClockView_clockLineColor, Color.parseColor("#237EAD"));
        int mTriangleColor = a.getColor(R.styleable.ClockView_clockHighlightColor, Color.parseColor("#fefefe"));
        int mMarkerColor = a.getColor(R.styleable.ClockView_clockMarkerColor, Color.parseColor("#80ffffff"));
        a.recycle();

        final Resources res = getResources();
        final int mColorCenterHaloColor = res.getColor(R.color.color_main);

        //第一个圆环的画笔
        mScaleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleLinePaint.setStyle(Paint.Style.STROKE);
        mScaleLinePaint.setColor(mLinesColor);
        //第二个圆环的画笔
        mScaleLinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleLinePaint2.setStyle(Paint.Style.STROKE);
        mScaleLinePaint2.setColor(mLinesColor);
        //三角形的画笔
        mTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mTrianglePaint.setColor(mTriangleColor);
        //弧形圆环画笔
        mScaleArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleArcPaint.setStyle(Paint.Style.STROKE);
        mScaleArcPaint.setColor(mMarkerColor);
        //弧形圆环画笔2
        mScaleArc2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleArc2Paint.setStyle(Paint.Style.STROKE);
        mScaleArc2Paint.setColor(mTriangleColor);

        Paint mColorCenterHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorCenterHaloPaint.setColor(mColorCenterHaloColor);
        mColorCenterHaloPaint.setStyle(Paint.Style.STROKE);
        mColorCenterHaloPaint.setStrokeWidth(10);

        Paint mColorCenterHaloPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorCenterHaloPaint2.setColor(Color.WHITE);
        mColorCenterHaloPaint2.setStyle(Paint.Style.STROKE);
        mColorCenterHaloPaint2.setStrokeWidth(10);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTimeBgBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.time_bg);

        // calculateAngleFromText(0) returns 90, so the start position is 90 - 90 = 0 degrees (12
        // o'clock), and mAngle becomes 3π/2, the same direction in radians.
        int angle = (int) calculateAngleFromText(0);
        arc_finish_radians = angle - 90;

        mAngle = calculateAngleFromRadians(arc_finish_radians);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureDimension caps an AT_MOST side at 800 px and takes EXACTLY and UNSPECIFIED sizes
        // as given.
        final int widthSize = measureDimension(widthMeasureSpec);
        final int heightSize = measureDimension(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        int height = heightSize;
        int width = widthSize;
        float min = Math.min(width, height);

        // Dial geometry comes from half of the shorter measured side. The touch ring and the seek
        // circle are 0.75 of that size.
        mTranslationOffset = min * 0.5f;
        mCircleRadius = (float) (mTranslationOffset * 0.75);
        float innerR = (float) (mTranslationOffset * 0.6);

        mTranslationOffset_X = mTranslationOffset;
        mTranslationOffset_Y = Math.max(width, height) / 2f;
        mSeekBarRadius = mTranslationOffset_X * 0.75f;
        mCircleRectangle.set(-mCircleRadius, -mCircleRadius, mCircleRadius, mCircleRadius);
        mColorCenterHaloRectangle.set(-mCircleRadius / 2, -mCircleRadius / 2, mCircleRadius / 2, mCircleRadius / 2);
        mCircleInRectangle.set(-innerR / 2, -innerR / 2, innerR / 2, innerR / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For an 800 by 800 view with no padding, mRadius is 400 and all four insets are 0.
        // mScaleLength is then 40, tick strokes are 4.8 px wide and both ring strokes are 58 px
        // wide.
        mRadius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2;
        float pointX = w / 2 + 0.0f;
        mPaddingLeft = pointX - mRadius + getPaddingLeft();
        mPaddingRight = pointX - mRadius + getPaddingRight();
        mPaddingTop = pointX - mRadius + getPaddingTop();
        mPaddingBottom = pointX - mRadius + getPaddingBottom();

        mScaleLength = mRadius * 0.1f;
        mScaleLinePaint.setStrokeWidth(mRadius * 0.012f);
        mScaleLinePaint2.setStrokeWidth(mRadius * 0.012f);
        mScaleArcPaint.setStrokeWidth(mScaleLength + 18);
        mScaleArc2Paint.setStrokeWidth(mScaleLength + 18);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCanvas = canvas;
        // drawCircleSeekBar leaves its translation and rotation on the canvas, so drawTriangle
        // must come after it to draw around the dial centre.
        drawInScaleLine();
        drawOutScaleLine();
        drawCircleSeekBar();
        drawTriangle();
        // Asking for a new frame at the end of every draw keeps the view redrawing, so changed
        // fields show up without their own invalidate.
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(STATE_PARENT, superState);
        // The angle saved is that of the position shown, which mAngle (the last touch) may not be.
        state.putFloat(STATE_ANGLE, calculateAngleFromRadians(arc_finish_radians));

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle savedState = (Bundle) state;
        Parcelable superState = savedState.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);
        // Only the angle is saved. The degree position and the value are rebuilt from it here.
        arc_finish_radians = calculateRadiansFromAngle(savedState.getFloat(STATE_ANGLE));
        mAngle = savedState.getFloat(STATE_ANGLE);

        mTriangleDegree = arc_finish_radians;
        // For example, 90 degrees gives 25.
        mValue = String.valueOf(calculateTextFromAngle(arc_finish_radians));


        mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(mValue), false);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is still consumed, so the locked view keeps the whole gesture.
        if (mIsStart) {
            return true;
        }
        // Coordinates are made relative to the dial centre, where drawCircleSeekBar draws it.
        float x = event.getX() - mTranslationOffset_X;
        float y = event.getY() - mTranslationOffset_Y;
        // With mTranslationOffset at 400, points between 80 and 400 px from the centre are
        // handled.
        double distToTouch = Math.sqrt(x * x + y * y);

        int action = event.getAction();
        // Only touches inside the ring are handled; ACTION_UP is always processed
        if (distToTouch < mTranslationOffset && distToTouch > mTranslationOffset * 0.2
                || action == MotionEvent.ACTION_UP) {
            mAngle = (float) Math.atan2(y, x);
            // Screen y points down, so the angle grows clockwise; up maps to 0, right to 90, down
            // to 180 and left to 270.
            int rad = calculateRadiansFromAngle(mAngle);
            switch (action) {
                // A press jumps straight to the touched position and clears both pins.
                case MotionEvent.ACTION_DOWN:
                    block_start = false;
                    block_end = false;
                    mUserIsMovingPointer = true;
                    arc_finish_radians = rad;
                    mTriangleDegree = arc_finish_radians;
                    last_radians = rad; // a new drag starts from here, not where the last one ended
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mUserIsMovingPointer) {
                        // Clockwise crossing of 12 o'clock, for example last 355 and now 3 with x
                        // growing; this pins the value at the end.
                        if (last_radians > rad && rad < 10 && x > lastX && last_radians > 10) {
                            if (!block_end && !block_start)
                                block_end = true;
                        }else if (last_radians >= start_arc && last_radians <= 90 && rad <= 359 && rad >= 350 && x < lastX) {
                            if (!block_start && !block_end)
                                block_start = true;
                        } else if (rad >= end_arc && !block_start && last_radians < rad) {
                            block_end = true;
                        } else if (rad < end_arc && block_end && last_radians > end_arc) {
                            block_end = false;
                        } else if (rad < start_arc && last_radians > rad && !block_end) {
                            block_start = true;
                        } else if (block_start && last_radians < rad && rad > start_arc && rad < end_arc) {
                            block_start = false;
                        }

                        if (block_end) {

                            // The value becomes calculateTextFromAngle(360) = 100. Clearing
                            // mUserIsMovingPointer stops this drag until the next press.
                            arc_finish_radians = 360;
                            mTriangleDegree = 360;
                            mValue = String.valueOf(calculateTextFromAngle(360));
                            mAngle = calculateAngleFromRadians(arc_finish_radians);
                            mUserIsMovingPointer = false;
                            if (mOnCircleSeekBarChangeListener != null)
                                mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(mValue), true);

                        } else if (block_start) {
                            // The value becomes 0: the float division by zero in
                            // calculateTextFromAngle gives infinity, and 100 divided by infinity
                            // truncates to 0.
                            arc_finish_radians = 0;
                            mAngle = calculateAngleFromRadians(arc_finish_radians);
                            mValue = String.valueOf(calculateTextFromAngle(arc_finish_radians));
                            mUserIsMovingPointer = false;
                            mOverStart = true;
                            if (mOnCircleSeekBarChangeListener != null)
                                mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(mValue), true);

                        } else {
                            // This equals rad, since mAngle was just computed from the same touch;
                            // mValue is not refreshed until ACTION_UP.
                            arc_finish_radians = calculateRadiansFromAngle(mAngle);
                            mTriangleDegree = rad;
                            if (mOverStart) {
                                mOverStart = false;
                            }
                        }

                        if (mOnCircleSeekBarChangeListener != null) {
                            // Pin detection compares against last_radians, which advances here
                            // only while a listener is set.
                            last_radians = rad;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mUserIsMovingPointer = false;
                    // An UP outside the ring also reaches this point, but arc_finish_radians keeps
                    // the last position set inside the ring, so the reported value matches the
                    // dial.
                    mValue = String.valueOf(calculateTextFromAngle(arc_finish_radians));

                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        if (mOnCircleSeekBarChangeListener != null)
                            mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(mValue), true);
                    }

                    // Calling performClick from a custom onTouchEvent lets accessibility services
                    // see the gesture as a click.
                    performClick();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.e(LOG_TAG_ACTION, "ACTION_CANCEL****");
                    break;
            }
            lastX = x;
        }
        // Returning true for every event keeps the later MOVE and UP events coming to this view.
        return true;
    }

    private void drawInScaleLine() {
        mCanvas.save();
        mCanvas.translate(0, 0);
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        int arc_radius = mTextRect.height() / 2;

        // In an 800 px square with mScaleLength 40, the ring is inset 60 px plus arc_radius on
        // each side, for example (60, 60, 740, 740) when arc_radius is 0.
        mScaleArcRectF.set(mPaddingLeft + mScaleLength * 1.5f + arc_radius, mPaddingTop + mScaleLength * 1.5f + arc_radius, getWidth() - mPaddingRight - arc_radius - mScaleLength * 1.5f, getHeight() - mPaddingBottom - arc_radius - mScaleLength * 1.5f);
        // Canvas angles start at 3 o'clock, so adding 270 starts the ring at 12 o'clock; the sweep
        // covers the whole usable range.
        mCanvas.drawArc(mScaleArcRectF, start_arc + 270, end_arc - start_arc, false, mScaleArcPaint);
        // 200 ticks of 1.8 degrees make exactly 360, so the canvas ends up at the orientation it
        // started with.
        for (int i = 0; i < 200; i += 1) {
            // Each tick runs inward from y = centerY - centerX; in an 800 px square that is from
            // (400, 0) to (400, 140).
            mCanvas.drawLine(centerX, centerY - centerX, centerX, centerY - centerX + mScaleLength * 3.5f, mScaleLinePaint);
            mCanvas.rotate(1.8f, centerX, centerY);
        }
    }

    private void drawOutScaleLine() {//定义画布位置
        mCanvas.save();
        mCanvas.translate(0, 0);
        int arc_radius = mTextRect.height() / 2;//半径大小
        mScaleArc2RectF.set(mPaddingLeft + mScaleLength * 1.5f + arc_radius, mPaddingTop + mScaleLength * 1.5f + arc_radius, getWidth() - mPaddingRight - arc_radius - mScaleLength * 1.5f, getHeight() - mPaddingBottom - arc_radius - mScaleLength * 1.5f);
        // The sweep runs from the start to the current position and is capped at the full range;
        // at 90 degrees it is a quarter arc ending at 3 o'clock.
        int arc_used_degrees = arc_finish_radians > end_arc ? end_arc - start_arc : arc_finish_radians - start_arc;
        mCanvas.drawArc(mScaleArc2RectF, start_arc + 270, arc_used_degrees, false, mScaleArc2Paint);
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        for (int i = 0; i < 200; i += 1) {
            mCanvas.drawLine(centerX, centerY - centerX, centerX, centerY - centerX + mScaleLength * 3.5f, mScaleLinePaint);
            mCanvas.rotate(1.8f, centerX, centerY);
        }
        mCanvas.restore();
    }

    private void drawCircleSeekBar() {
        mCanvas.save();
        // Moves the origin to the dial centre; this transform and the rotation below are still in
        // effect when drawTriangle runs.
        mCanvas.translate(mTranslationOffset_X, mTranslationOffset_Y);
        mCanvas.drawBitmap(mTimeBgBitmap, -mSeekBarRadius / 2 - mTimeBgBitmap.getWidth() / 4.88f, -mSeekBarRadius / 2 - mTimeBgBitmap.getWidth() / 2.9f, mCursorPaint);
        mCanvas.rotate(mTriangleDegree, 0, 0);
    }

    private void drawTriangle() {
        mCanvas.save();
        // The extra -120 degrees is added on top of the mTriangleDegree rotation and fixes where
        // the tip sits relative to the position shown.
        mCanvas.rotate(-120, 0, 0);//旋转画布
        mTrianglePath.reset();
        // For an 800 px square, mCircleRadius is 300 and mRadius is 400, giving a tip at (240,
        // 104) and a base from (220, 136) to (260, 136).
        mTrianglePath.moveTo(mCircleRadius * 0.8f, mRadius * 0.26f);
        mTrianglePath.lineTo(mCircleRadius * 0.8f - mRadius * 0.05f, mRadius * 0.34f);
        mTrianglePath.lineTo(mCircleRadius * 0.8f + mRadius * 0.05f, mRadius * 0.34f);
        mTrianglePath.close();
        // The colour is read from R.color.trigel on every frame, which replaces the colour set in
        // the constructor.
        mTrianglePaint.setColor(getResources().getColor(R.color.trigel));
        mCanvas.drawPath(mTrianglePath, mTrianglePaint);
        mCanvas.restore();
    }

    //测量画布大小
    private int measureDimension(int measureSpec) {
        int result = 800;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(result, size);
                break;
        }
        return result;
    }

    private int calculateRadiansFromAngle(float angle) {
        // Fraction of a turn; negative atan2 results are shifted into 0 to 1.
        float fLevelBar = (float) (angle / (2 * Math.PI));
        if (fLevelBar < 0)
            fLevelBar += 1;
        // Shifts 12 o'clock to 0. Right (0 rad) gives -270 + 360 = 90, and down (π/2) gives 90 -
        // 270 + 360 = 180.
        int iLevelBar = (int) (fLevelBar * 360f - 270f);
        if (iLevelBar < 0) {
            iLevelBar += 360;
        }
        return iLevelBar;
    }

    private float calculateAngleFromRadians(int iRadius) {
        // Inverse of calculateRadiansFromAngle: 0 gives 3π/2 and 90 gives 2π.
        return (float) (2 * Math.PI * (iRadius + 270) / 360f);
    }

    private double calculateAngleFromText(int iSelection) {
        double factor;
        // Both 0 and any value of max or above give factor 0, so they all return 90.
        if (iSelection == 0 || iSelection >= max) {
            factor = 0;
        } else {
            // This is 360 * iSelection / max; 25 gives 90, so the method returns 180.
            factor = (360.0 / (max / (double) iSelection));
        }
        return 90.0 + factor;
    }

    private int calculateTextFromStartAngle(float angle) {
        // Computes max * angle / (end_arc - start_arc); 90 out of 360 gives 25.
        float usefulAngle = end_arc - start_arc;
        usefulAngle /= angle;
        return (int) (max / usefulAngle);
    }

    private int calculateTextFromAngle(float angle) {
        float usefulAngle = 360 - start_arc;
        // This is the share of the span from start_arc to 360; with start_arc 0, an angle of 180
        // gives 100 / (360 / 180) = 50.
        usefulAngle = usefulAngle / (angle - start_arc);
        return (int) (max / usefulAngle);
    }

    //set value
    public void setRadiusClick(int setValue) {
        if (mUserIsMovingPointer)
            return;
        // Wrapping first makes a full dial at 360 restart from 0, so a step of 10 gives 10, while
        // 350 plus 20 is clamped to 360.
        arc_finish_radians = (arc_finish_radians % 360);
        arc_finish_radians += setValue;
        // Only the upper bound is enforced here. mValue is not updated and the listener is not
        // called.
        if (arc_finish_radians > end_arc)
            arc_finish_radians = end_arc;
        mTriangleDegree = arc_finish_radians;
        invalidate();
    }

    public void resetValue() {
        // Returns the dial to 12 o'clock and restores the full 0 to 360 range; the listener is not
        // called.
        arc_finish_radians = 0;
        mTriangleDegree = arc_finish_radians;
        mAngle = 0;
        start_arc = 0;
        end_arc = 360;
        invalidate();
    }

    public void setRadius(int setValue) {
        if (mUserIsMovingPointer)
            return;
        // Takes an absolute position in degrees, for example 180 for half; anything above end_arc
        // is clamped.
        arc_finish_radians = setValue;
        if (arc_finish_radians > end_arc)
            arc_finish_radians = end_arc;
        mTriangleDegree = arc_finish_radians;
        invalidate();
    }


    private OnCircleSeekBarChangeListener mOnCircleSeekBarChangeListener;

    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener l) {
        // May be null; the touch paths check for null before each call.
        mOnCircleSeekBarChangeListener = l;
    }

    public void setState(boolean mIsStart) {
        this.mIsStart = mIsStart;
    }

    public interface OnCircleSeekBarChangeListener {

        /**
         * progress runs from 0 to max; fromUser is true for touch and false after restoring state.
         */
        void onProgressChanged(ClockView seekArc, int progress, boolean fromUser);

    }

}
