/*
 * Draws a square dial and lets the user drag a selection around it, reporting an integer value
 * from 0 to max to a listener. onMeasure sets the tick length, wheel radius and centre offset that
 * both drawing and touch handling read, so it must run before either. Drags inside a ring near the
 * edge become degrees clockwise from the top, stored in arc_finish_radians, which sets how many
 * accent ticks are painted over the base ticks. During a drag, the block_start and block_end flags
 * are set by comparing the current position with the previous degree and x position, and they lock
 * the selection at 0 or 360 when the finger wraps past the top. Each onDraw ends by calling
 * invalidate, so the view redraws every frame.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrinor.medical.R;

public class ClockView2 extends View {

    private float mPaddingLeft;
    private float mPaddingTop;
    private float mPaddingRight;
    private float mPaddingBottom;
    private Paint mScaleLinePaint;
    private Paint mScaleLinePaint2;
    private Paint mSecondHandPaint;
    private Paint mScaleArc2Paint;
    private Paint mScaleArcPaint;
    private Canvas mCanvas;
    private float mRadius;
    private float mScaleLength;

    /**
     * Half the measured side, also used as the outer radius of the touch ring in onTouchEvent.
     */
    private float mTranslationOffset;
    private float mSecondDegree;
    private Path mSecondHandPath;
    /**
     * Current value as text. It stays null until the first locked or free move sets it, and the
     * release handler checks for null before parsing it.
     */
    private String mValue;

    private Paint mSlipPaint;
    private Paint mUnSlipPaint;
    private float mColorWheelRadius;
    private RectF mColorWheelRectangle;
    private RectF mColorWheelInRectangle;
    private RectF mScaleArc2RectF;
    /**
     * True from an ACTION_DOWN inside the ring until ACTION_UP or a lock at either end; move
     * events are ignored while it is false.
     */
    private boolean mUserIsMovingPointer;
    private int max;
    /**
     * Set when a drag passes the end of the arc; while set, moves snap the selection to 360.
     */
    private boolean block_end;
    /**
     * Degree of the previous move, compared with the current one to tell drag direction; starts at
     * end_arc.
     */
    private int last_radians;
    /**
     * Centre-relative x of the previous handled touch, used to tell which way a drag crosses the
     * top.
     */
    private float lastX;
    /**
     * Set by a start lock so that the next unlocked move reports its value to the listener once.
     */
    private boolean mOverStart;
    /**
     * Set when a drag passes back before the start; while set, moves snap the selection to 0 and
     * value 0.
     */
    private boolean block_start;
    /**
     * Selected position in whole degrees clockwise from the top (0 top, 90 right, 180 bottom),
     * capped at end_arc; it sets how many accent ticks are drawn.
     */
    private int arc_finish_radians;
    private RectF mScaleArcRectF;
    private int start_arc;
    private OnCircleSeekBarChangeListener mOnCircleSeekBarChangeListener;

    private RectF mColorCenterHaloRectangle;
    private int mLightColor;

    private Paint mCursorPaint;
    private Bitmap mTimeBgBitmap;
    /**
     * Point on the wheel circle for mAngle, relative to the centre.
     */
    private float[] pointerPosition;
    private Bitmap pointerBitmap;
    private int end_arc;
    /**
     * Selection angle in radians in the atan2 frame, where 0 points right and values grow
     * clockwise on screen.
     */
    private float mAngle;
    private Rect mTextRect;
    private float mRetortAngle = 0f;

    private static final String STATE_PARENT = "parent";
    private static final String STATE_ANGLE = "angle";

    public interface OnCircleSeekBarChangeListener {

        /**
         * progress is the parsed mValue; every call in this class passes true for fromUser.
         */
        void onProgressChanged(ClockView2 circleSeekBar, int progress, boolean fromUser);

    }

    public ClockView2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        mTextRect = new Rect();
        mScaleArcRectF = new RectF();
        mScaleArc2RectF = new RectF();
        mSecondHandPath = new Path();
        mColorWheelRectangle = new RectF();
        mColorWheelInRectangle = new RectF();
        mUserIsMovingPointer = false;
        max = 100;
        block_end = false;
        last_radians = 0;
        mOverStart = false;
        block_start = false;
        arc_finish_radians = 270;
        start_arc = 135;
        mColorCenterHaloRectangle = new RectF();

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ClockView, 0, 0);
        int lineColor = typedArray.getColor(R.styleable.ClockView_clockLineColor, Color.parseColor("#237EAD"));
        this.mLightColor = typedArray.getColor(R.styleable.ClockView_clockHighlightColor, Color.parseColor("#ffffff"));
        int color_scale_bg = typedArray.getColor(R.styleable.ClockView_clockMarkerColor, Color.parseColor("#80ffffff"));
        max = typedArray.getInteger(R.styleable.ClockView_clockMax, 100);
        int initialValue = typedArray.getInteger(R.styleable.ClockView_clockValue, 0);
        // Defaults to 0 here, replacing the 135 set above.
        start_arc = typedArray.getInteger(R.styleable.ClockView_clockStartAngle, 0);
        end_arc = typedArray.getInteger(R.styleable.ClockView_clockEndAngle, 360);
        last_radians = end_arc;

        // An initial value below start_arc is replaced by one scaled from the start angle, e.g. max
        // 100, end_arc 360, start_arc 90 gives 100 / (270 / 90) = 33.
        if (initialValue < start_arc) {
            initialValue = calculateTextFromStartAngle(start_arc);
        }

        // Recycled only after every attribute has been read, since a TypedArray can't be used
        // after recycle.
        typedArray.recycle();

        mScaleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleLinePaint.setStyle(Paint.Style.STROKE);
        mScaleLinePaint.setColor(lineColor);
        mScaleLinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleLinePaint2.setStyle(Paint.Style.STROKE);

        int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
        // SRC mode makes accent ticks replace the base tick pixels beneath them instead of
        // blending with them.
        mScaleLinePaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mScaleLinePaint2.setColor(colorAccent);

        mSecondHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSecondHandPaint.setStyle(Paint.Style.FILL);
        mSecondHandPaint.setColor(this.mLightColor);

        mScaleArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleArcPaint.setStyle(Paint.Style.STROKE);
        mScaleArcPaint.setColor(color_scale_bg);

        mScaleArc2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleArc2Paint.setStyle(Paint.Style.STROKE);
        mScaleArc2Paint.setColor(this.mLightColor);

        mSlipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSlipPaint.setColor(Color.BLACK);
        mSlipPaint.setStyle(Paint.Style.STROKE);
        mSlipPaint.setStrokeWidth(10);

        mUnSlipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnSlipPaint.setColor(Color.YELLOW);
        mUnSlipPaint.setStyle(Paint.Style.STROKE);
        mUnSlipPaint.setStrokeWidth(10);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTimeBgBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.time_bg);
        // Converts the initial value to degrees from the top, e.g. max 100 and value 25 give 90
        // + 90 - 90 = 90; a value of 0 or at least max gives 0. It is then clamped to end_arc.
        arc_finish_radians = (int) calculateAngleFromText(initialValue) - 90;
        if (arc_finish_radians > end_arc) {
            arc_finish_radians = end_arc;
        }

        // Converts the capped degrees to radians so the pointer starts at the selection; 90
        // degrees gives (90 + 270) * 2π / 360 = 2π, pointing right.
        if (arc_finish_radians <= end_arc) {
            mAngle = calculateAngleFromRadians(arc_finish_radians);
        } else {
            mAngle = calculateAngleFromRadians(end_arc);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the smaller of the default height and width, so the view is square; 1080 by
        // 900 gives 900.
        int measureDimension = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        measureDimension = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), measureDimension);
        setMeasuredDimension(measureDimension, measureDimension);

        // Ticks take 16% of the side. With a 1000 px side, ticks are 160 long with a 4 px stroke,
        // and the wheel radius is -80 + 500 * 0.82 = 330.
        this.mScaleLength = measureDimension * 0.16f;

        float side = measureDimension;
        // Touches are measured from the view centre, where drawing puts the dial.
        this.mTranslationOffset = side / 2;
        this.mScaleLinePaint.setStrokeWidth(0.004f * side);
        this.mScaleLinePaint2.setStrokeWidth(0.004f * side);
        this.mColorWheelRadius = -(this.mScaleLength / 2) + (side / 2) * 0.82f;
        // Centred on the origin because the arc drawing first translates the canvas to the view
        // centre.
        this.mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.mCanvas = canvas;
        // Later calls paint over earlier ones: base ticks, then accent ticks, the two arcs and
        // finally the bitmap.
        drawInScaleLine();
        drawOutScaleLine();
        drawCircleSeekBar();
        drawBitmap();
        // Requesting a draw from inside onDraw keeps the view redrawing continuously.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        float x = motionEvent.getX() - this.mTranslationOffset;
        float y = motionEvent.getY() - this.mTranslationOffset;
        double distToTouch = Math.sqrt((x * x) + (y * y));
        // Only touches between 0.6 and 1.0 of the half side are handled, which is 300 to 500 px
        // from the centre for a 1000 px side. Other touches change nothing, yet the method still
        // returns true and consumes them.
        if (distToTouch < this.mTranslationOffset && distToTouch > this.mTranslationOffset * 0.6d) {

            this.mAngle = (float) Math.atan2(y, x);
            // rad is whole degrees from the top; a touch straight above the centre gives atan2
            // -π/2 and rad 0.
            int rad = calculateRadiansFromAngle(this.mAngle);
            switch (motionEvent.getAction()) {


                case MotionEvent.ACTION_DOWN:

                    // A new press clears both locks, so touching again restarts a locked drag.
                    this.block_start = false;
                    this.block_end = false;

                    this.mUserIsMovingPointer = true;

                    this.arc_finish_radians = calculateRadiansFromAngle(this.mAngle);
                    this.mSecondDegree = rad;
                    // A press past end_arc pins the selection there and sets the end lock, leaving
                    // pointerPosition as it was.
                    if (rad > this.end_arc) {
                        this.arc_finish_radians = this.end_arc;
                        this.block_end = true;
                    }


                    if (!this.block_end) {
                        this.pointerPosition = calculatePointerPosition(this.mAngle);
                        this.invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // Release ends the drag; the value is reported after the switch.
                    this.mUserIsMovingPointer = false;
                    performClick();
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (this.mUserIsMovingPointer) {

                        // Lock the pointer at an end of the arc when the drag wraps past it
                        if (this.last_radians > rad && rad < 60 && x > this.lastX && this.last_radians > 60) {
                            if (!this.block_end) {
                                if (!this.block_start) {
                                    this.block_end = true;
                                }
                            }
                        } else if (this.last_radians >= this.start_arc && this.last_radians <= 90 && rad <= 359 && rad >= 270 && x < this.lastX) {
                            if (!this.block_start) {
                                if (!this.block_end) {
                                    this.block_start = true;
                                }
                            }
                        } else if (rad >= this.end_arc && !this.block_start && this.last_radians < rad) {
                            this.block_end = true;
                        } else if (rad < this.end_arc && this.block_end && this.last_radians > this.end_arc) {
                            this.block_end = false;
                        } else if (rad < this.start_arc && this.last_radians > rad && !this.block_end) {
                            this.block_start = true;
                        } else if (this.block_start && this.last_radians < rad && rad > this.start_arc && rad < this.end_arc) {
                            this.block_start = false;
                        }
                        // With start_arc 0, calculateTextFromAngle(360) gives max * 360 / 360 =
                        // max. Clearing mUserIsMovingPointer ignores further moves until the next
                        // press.
                        if (this.block_end) {
                            this.arc_finish_radians = 360;
                            this.mValue = String.valueOf(calculateTextFromAngle(360));
                            this.mAngle = calculateAngleFromRadians(this.arc_finish_radians);
                            this.pointerPosition = calculatePointerPosition(this.mAngle);
                            this.mUserIsMovingPointer = false;
                            if (this.mOnCircleSeekBarChangeListener != null)
                                this.mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(this.mValue), true);
                        } else if (this.block_start) {
                            // The start lock pins the selection at the top with value 0 and stops
                            // the drag.
                            this.arc_finish_radians = 0;
                            this.mValue = String.valueOf(0);
                            this.mAngle = calculateAngleFromRadians(this.arc_finish_radians);
                            this.pointerPosition = calculatePointerPosition(this.mAngle);
                            this.mUserIsMovingPointer = false;
                            this.mOverStart = true;
                            if (this.mOnCircleSeekBarChangeListener != null)
                                this.mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(this.mValue), true);
                        } else {
                            // On a free move the selection follows the finger. The listener hears
                            // about it here only on the first move after a start lock; otherwise
                            // the value is reported on release.
                            this.arc_finish_radians = calculateRadiansFromAngle(this.mAngle);
                            this.pointerPosition = calculatePointerPosition(this.mAngle);
                            this.mSecondDegree = rad;
                            this.mValue = String.valueOf(calculateTextFromAngle(this.arc_finish_radians));
                            if (this.mOverStart && this.mOnCircleSeekBarChangeListener != null) {
                                this.mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(this.mValue), true);
                                this.mOverStart = false;
                            }
                        }
                        invalidate();

                        // last_radians changes only when a listener is set; without one it keeps
                        // its earlier value, which starts at end_arc, for the direction tests
                        // above.
                        if (this.mOnCircleSeekBarChangeListener != null) {
                            this.last_radians = rad;
                        }
                    }
                    break;
            }
            // On release the parent is told not to intercept, and the last value is reported if
            // any move has set mValue.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!(this.mOnCircleSeekBarChangeListener == null || mValue == null)) {
                    this.mOnCircleSeekBarChangeListener.onProgressChanged(this, Integer.parseInt(this.mValue), true);
                }
            }
            // Updated for every handled event, including the press, so the first move compares
            // against the press point.
            this.lastX = x;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Draws 200 base ticks 1.8 degrees apart, covering the full circle. Each runs from the top
     * edge down by mScaleLength while the canvas rotates about the view centre, and restore undoes
     * the rotations.
     */
    private void drawInScaleLine() {
        this.mCanvas.save();

        for (int i = 0; i < 200; i++) {
            this.mCanvas.drawLine(getWidth() / 2, 0, this.getWidth() / 2, mScaleLength, this.mScaleLinePaint);
            this.mCanvas.rotate(1.8f, this.getWidth() / 2, this.getHeight() / 2);
        }
        this.mCanvas.restore();
        Log.e("LOG_TAG_InScale", "x:"+getX()+"y:"+getY());
    }

    /**
     * Paints accent ticks over the base ticks, starting at the top and going clockwise, for the
     * selected span.
     */
    private void drawOutScaleLine() {
        this.mCanvas.save();
        float drawnDegrees = 0.0f;

        int arc_used_degrees = 0;

        // The span is capped at end_arc before start_arc is subtracted.
        if (this.arc_finish_radians > this.end_arc){
            arc_used_degrees = this.end_arc - this.start_arc;
        } else {
            arc_used_degrees = this.arc_finish_radians - this.start_arc;
        }

        for (int i = 0; i < 200; i++) {
            // Ticks are drawn while drawnDegrees is below arc_used_degrees - start_arc. With
            // start_arc 0 and a selection of 90 degrees that is about 90 / 1.8 = 50 ticks. The
            // loop still runs 200 times but draws nothing past the limit.
            if (drawnDegrees < arc_used_degrees - this.start_arc) {
                this.mCanvas.drawLine(getWidth() / 2, 0.0f, getWidth() / 2, this.mScaleLength, this.mScaleLinePaint2);
                drawnDegrees += 1.8f;
                this.mCanvas.rotate(1.8f, getWidth() / 2, getHeight() / 2);
            }
        }
        this.mCanvas.restore();
        Log.e("LOG_TAG_OUtScale", "x:"+getX()+"y:"+getY());
    }

    /**
     * Draws two fixed rings on the wheel circle: first a full yellow one, then a black 270 degree
     * arc over it, running clockwise from the 3 o'clock position. Neither depends on the
     * selection.
     */
    private void drawCircleSeekBar() {

        this.mCanvas.save();
        this.mCanvas.translate((float) (getWidth() / 2), (float) (getHeight() / 2));
        this.mCanvas.drawArc(this.mColorWheelRectangle, 0.0f, 360f, false, this.mUnSlipPaint);
        this.mCanvas.drawArc(this.mColorWheelRectangle, 0.0f, 270f, false, this.mSlipPaint);
        this.mCanvas.restore();
        Log.e("LOG_TAG_Circle", "x:"+getX()+"y:"+getY());
    }

    /**
     * Draws the background bitmap at its own size, with its top-left corner at the view centre.
     */
    private void drawBitmap() {

        this.mCanvas.save();
        this.mCanvas.translate((float) (getWidth() / 2), (float) (getHeight() / 2));
        this.mCanvas.drawBitmap(this.mTimeBgBitmap, 0.0f, 0.0f, this.mCursorPaint);
        this.mCanvas.restore();
        Log.e("LOG_TAG_Bitmap", "x:"+getX()+"y:"+getY());
    }

    /**
     * Builds a triangle near the wheel radius. Its apex is at (0.8 * mColorWheelRadius, 0.26 *
     * mRadius), and its base, 0.1 * mRadius wide, sits at 0.34 * mRadius. It rotates the canvas
     * -120 degrees about the origin and fills the triangle with R.color.trigel, replacing the
     * paint colour set in the constructor.
     */
    private void drawSecondNeedle() {
        this.mCanvas.save();
        this.mCanvas.rotate(-120.0f, 0.0f, 0.0f);
        this.mSecondHandPath.reset();
        this.mSecondHandPath.moveTo(this.mColorWheelRadius * 0.8f, this.mRadius * 0.26f);
        this.mSecondHandPath.lineTo((this.mColorWheelRadius * 0.8f) - (this.mRadius * 0.05f), this.mRadius * 0.34f);
        this.mSecondHandPath.lineTo((this.mColorWheelRadius * 0.8f) + (this.mRadius * 0.05f), this.mRadius * 0.34f);
        this.mSecondHandPath.close();
        this.mSecondHandPaint.setColor(getResources().getColor(R.color.trigel));
        this.mCanvas.drawPath(this.mSecondHandPath, this.mSecondHandPaint);
        this.mCanvas.restore();
    }

    /**
     * Adds setValue degrees to the selection after wrapping it with % 360, then caps it at
     * end_arc. For example, 350 + 20 = 370 becomes 360, while a selection of 360 plus 20 becomes 0
     * + 20 = 20. There is no lower bound, so a negative setValue can leave a negative degree.
     */
    public void setRadiusClick(int setValue) {
        this.arc_finish_radians = (this.arc_finish_radians % 360) + setValue;
        if (this.arc_finish_radians > this.end_arc) {
            this.arc_finish_radians = this.end_arc;
        }
        this.mSecondDegree = this.arc_finish_radians;
        this.pointerPosition = calculatePointerPosition(this.mAngle);
        invalidate();
    }

    /**
     * Sets the selection directly in degrees, capped at end_arc but with no lower bound, and
     * redraws so the accent ticks follow it.
     */
    public void setRadius(int setValue) {
        this.arc_finish_radians = setValue;
        if (this.arc_finish_radians > this.end_arc) {
            this.arc_finish_radians = this.end_arc;
        }
        this.mSecondDegree = this.arc_finish_radians;
        this.pointerPosition = calculatePointerPosition(this.mAngle);
        invalidate();
    }

    /**
     * AT_MOST caps the spec size at 800; EXACTLY and UNSPECIFIED return the spec size unchanged.
     */
    private int measureDimension(int measureSpec) {
        int defaultCircleSizeLand = 800;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(size, defaultCircleSizeLand);
        }
        if (!(mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.EXACTLY)) {
            size = defaultCircleSizeLand;
        }
        return size;
    }

    /**
     * Turns an atan2 angle into whole degrees clockwise from the top: the angle becomes a fraction
     * of a turn from 0 to 1, is scaled to 360 and shifted back by 270. Pointing right, 0 gives
     * -270 + 360 = 90; pointing down, π/2 gives 90 - 270 + 360 = 180. The cast truncates toward
     * zero.
     */
    private int calculateRadiansFromAngle(float f) {
        f = (float) (f / (2 * Math.PI));
        if (f < 0.0f) {
            f++;
        }
        int i = (((int) ((360.0f * f) - 270)));
        if (i < 0) {
            return i + 360;
        }
        return i;
    }

    /**
     * Point on the wheel circle at the given radian angle, relative to the centre.
     */
    private float[] calculatePointerPosition(float angle) {
        return new float[]{(float) (this.mColorWheelRadius * Math.cos(angle)), (float) (this.mColorWheelRadius * Math.sin(angle))};
    }

    /**
     * Turns degrees from the top back into atan2 radians; 0 gives 270 degrees, which is 3π/2 and
     * points up.
     */
    private float calculateAngleFromRadians(int degrees) {
        return (float) (((degrees + 270) * (2 * Math.PI)) / 360.0d);
    }

    /**
     * Maps a value to degrees offset by 90; value 50 of max 100 gives 90 + 360 / 2 = 270. Both
     * zero and values at or above max give 90, so after the constructor subtracts 90 they start at
     * the top.
     */
    private double calculateAngleFromText(int value) {
        if (value == 0 || value >= this.max) {
            return 90.0d;
        }
        return 90.0d + (360.0d / (this.max / (double) value));
    }

    private int calculateTextFromStartAngle(float angle) {
        // (end_arc - start_arc) / angle is float division, and the result is truncated to an int.
        return (int) (this.max / (0 + ((this.end_arc - this.start_arc) / angle)));
    }

    private int calculateTextFromAngle(float angle) {
        // Scales degrees back to a value, max * (angle - start_arc) / (360 - start_arc); with
        // start_arc 0 and max 100, 90 gives 25. When angle equals start_arc the float division
        // gives infinity and the result is 0.
        return (int) (this.max / ((360 - this.start_arc) / (angle - this.start_arc)));
    }

    /**
     * Replaces any earlier listener. Passing null stops reporting, and it also stops last_radians
     * from being updated during drags.
     */
    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
        this.mOnCircleSeekBarChangeListener = listener;
    }
}
