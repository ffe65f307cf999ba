/*
 * Draws a circular progress button: a grey disc clipped to a circle, a light band across its lower
 * part holding the lamp name, and a grey outline ring. In End status it adds the time_bg bitmap
 * near the centre. In Starting status it instead overlays an arc whose sweep follows
 * getProgress()/getMax(), plus the percentage text. setStatus and setLampName redraw at once,
 * while setPerCentage only stores the text, which appears on the next draw.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.welrinor.medical.R;
import com.welrinor.medical.util.Utils;

public class ButtonCircleProgressBar extends ProgressBar {
    private static final int DEFAULT_HEIGHT_REACHED_PROGRESS_BAR = 2;   //已完成进度条高度
    private static final int DEFAULT_HEIGHT_UNREACHED_PROGRESS_BAR = 6; //未完成进度条高度
    private static final int DEFAULT_COLOR_UNREACHED_COLOR = 0xFF747474;//未完成进度条颜色(116,116,116)
    private static final int DEFAULT_COLOR_TEXT_BG_COLOR = 0xFFCCCCCC;//底层矩形颜色
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;//字体默认颜色

    /**
     * Bar's status 按钮的可选状态
     * <ul>
     * <li>{@link #End}</li>
     * <li>{@link #Starting}</li>
     * </ul>
     */
    public enum Status {
        End,
        Starting
    }

    /**
     * Chooses which branch of onDraw runs; it starts as End, so the bitmap shows until
     * setStatus(Starting) is called.
     */
    private Status mStatus = Status.End;
    private String LampName = "EvenLight"; //按钮字体名称
    private String PerCentage = "";  //进度字体显示内容
    protected Paint mPaint = new Paint();   //画笔
    protected int mReachedProgressBarHeight = dp2px(DEFAULT_HEIGHT_REACHED_PROGRESS_BAR);//已完成进度条高度 2
    protected int mUnReachedBarColor = DEFAULT_COLOR_UNREACHED_COLOR;//未完成进度条颜色 (116,116,116)
    protected int mUnReachedProgressBarHeight = dp2px(DEFAULT_HEIGHT_UNREACHED_PROGRESS_BAR); //未完成进度条高度 6
    /**
     * Despite its name, this value is the stroke width of both the outline ring and the progress
     * arc.
     */
    protected int mUnReachedProgressBarWeight = dp2px(DEFAULT_HEIGHT_UNREACHED_PROGRESS_BAR); //未完成进度条高度 6
    private Xfermode mXfermode; //画笔显示方式
    /**
     * Pixel radius after dp conversion. It fixes the disc centre at (mRadius, mRadius) and the
     * wrap-content size, and every band, text and bitmap position is a fraction of it.
     */
    private int mRadius = dp2px(50);//按钮大小
    private Context mContext;


    public ButtonCircleProgressBar(Context context) {
        this(context, null);
    }

    public ButtonCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Built once here and set on mPaint only while the band rectangle is drawn, then cleared
        // again.
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        //SRC_ATOP 该模式在目标图像和源图像相交的地方绘制源图像，在不相交的地方绘制目标图像
    }

    /**
     * @return 获取当前按钮模式
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * @param status 设置按钮模式
     */
    public void setStatus(Status status) {
        mStatus = status;
        invalidate();//重新绘制
    }

    public void setLampName(String name) {
        // For example, "EVERLIGHT_A" is stored as "EVERLIGHT_A_BULB", and any other name is kept
        // unchanged. A null name throws NullPointerException at contains.
        if (name.contains("EVERLIGHT")) {
            LampName = name + "_BULB";
        } else {
            LampName = name;
        }

        invalidate();//重新绘制
    }

    public void setPerCentage(String mPerCentage) {
        // There is no invalidate here, so the new text shows only when the view is next drawn for
        // another reason.
        PerCentage = mPerCentage;
    }

    /**
     * 将dp转为px
     */
    protected int dp2px(int dp) {
        // For example, 50 dp at density 2 gives 100 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getMode(heightMeasureSpec);
        //getMode (mode)配套使用，返回的 int表示模式类型：
        //match_parent->EXACTLY, wrap_content->AT_MOST,或EXACTLY模式的具體数值
        //他也可以用来 setMode(int size, int mode) 设置模式

        int width = MeasureSpec.getMode(widthMeasureSpec);
        // The mode, not the size, goes in as the second argument, because getSizeInMode switches
        // on it.
        height = getSizeInMode(heightMeasureSpec, height);
        width = getSizeInMode(widthMeasureSpec, width);
        setMeasuredDimension(width, height);
    }

    /**
     * Under AT_MOST and UNSPECIFIED the parent's limit is ignored and the diameter plus vertical
     * padding is used for both axes. At density 2, mRadius is 100 px, giving 200 px plus
     * padding.
     */
    private int getSizeInMode(int spec, int mode) {
        int result = 0;

        switch (mode) {
            case MeasureSpec.EXACTLY:   //准确地
                //为True时 根据android:layout_width/heightet等先设定的值来设定组件的相应大小
                result = spec;
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:   //至多的
                //为False时 默认设置组件的大小为最大，即屏幕大小
                //简介：父View通知子View，子View根据自己的内容来定义自己的大小，但是有最大不能超过多大
                result = MeasureSpec.makeMeasureSpec(2 * mRadius + getPaddingBottom() + getPaddingTop(), MeasureSpec.EXACTLY);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mPaint is shared and reconfigured step by step below, so each draw call uses whatever
        // style, colour, xfermode and text size the previous steps left on it.
        synchronized (this) {
            super.onDraw(canvas);
            canvas.save();//保存 当前canvas默认状态
            // All coordinates below are relative to the padded top-left corner; the restore at the
            // end undoes both this translation and the clip.
            canvas.translate(getPaddingLeft(), getPaddingTop());    //按内边距平移画布
            Path path = new Path();     //圖片路徑


            //FILL->填满;   STROKE->描边;   FILL_AND_STROKE -> 填充和描边
            mPaint.setStyle(Paint.Style.FILL);      //設置為填滿的圖形
            mPaint.setAntiAlias(true);              //設置抗鋸齒
            mPaint.setColor(mUnReachedBarColor);

            // The clip stays active until restore, so the band, text, ring, bitmap and arc are all
            // limited to a circle of radius mRadius + 6 px around the centre.
            path.addCircle(mRadius, mRadius, mRadius + 6, Path.Direction.CCW);
            canvas.clipPath(path, Region.Op.INTERSECT);
            canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
            //繪製圓形，加上clipPath，讓圖形變成圓形

            mPaint.setColor(DEFAULT_COLOR_TEXT_BG_COLOR);
            // With SRC_ATOP the band is painted only where the disc already has pixels, so the
            // rectangle's corners outside the disc stay transparent.
            mPaint.setXfermode(mXfermode);
            //SRC_ATOP 該模式在目標圖像和源圖像相交的地方繪製源圖像，在不相交的地方繪製目標圖像

            canvas.drawRect(new Rect(0, (int) (mRadius * 1.4), 2 * mRadius, (int) (mRadius * 1.75)), mPaint);
            //繪製一個矩形。
            //當接受的值是int型，會從xy軸的原點開始算，所以(0,0)~(mRadius*2,mRadius*2)就是xy軸的原點至右下方，來繪製一個圖形
            // 提供 left->x坐標的左邊，top->y坐標的起始位置.right->x坐標的右邊，bottom->y坐標的結束位置
//                (0, 0) ~ (100, 100)
//                ---------------------------------> x
//                |          ↓               ↑       |
//                |        top↓               ↑      |
//                |        ---------------------     |
//                |      left|              | |right |
//                |          |              | |      |
//                |        ---------------------     |
//                |        ↑   bottom        ↓       |
//                |        ↑               ↓        |
//                ↓(100,100)↓--------------↑----------
//                y

            mPaint.setStrokeWidth(dp2px(1));
            mPaint.setColor(DEFAULT_TEXT_COLOR);
            mPaint.setXfermode(null);   //XferMode - 用这个参数描述怎样把颜色画到画布上
            mPaint.setTextSize(Utils.getPaintTextSize(mContext, 16));//字体大小
            float textWidth = mPaint.measureText(LampName); //來取得文字寬度

            // Subtracting half the measured width centres the name horizontally. The baseline at
            // 1.63·mRadius (163 px when mRadius is 100) sits inside the band.
            canvas.drawText(LampName, mRadius - (textWidth / 2), (float) (mRadius * 1.63), mPaint); //繪畫文字，分別為(Text, x-Text置左位置, y-Text置左位置, paint)

            mPaint.setAntiAlias(true);  //設置抗鋸齒
            mPaint.setStyle(Paint.Style.STROKE);    //設置為描邊同時為空心圖形
            mPaint.setColor(mUnReachedBarColor);    //設置顏色
            mPaint.setStrokeWidth(mUnReachedProgressBarWeight); //設置線條寬度大小


            //1、當radius為負值時（Paint.Style.FILL）  2、當x或Y為無限整大值時
            //必須備該值大如0才有效（Paint.Style.STROKE）
            canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);


            // Any status other than End, which here means only Starting, takes the progress
            // branch.
            if (mStatus == Status.End) {
                //Drawable表示一种带颜色和形状的“抽象图”
                Bitmap mBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.time_bg)).getBitmap();
                // The bitmap's top-left corner is placed at (0.78·mRadius, 0.7·mRadius), for
                // example (78, 70) when mRadius is 100, and it is drawn at its natural size.
                canvas.drawBitmap(mBitmap, mRadius * 0.78F, (float) (mRadius * 0.7), null);
            } else {
                mPaint.setColor(0xFFDDDDDD);//設置為灰色
                mPaint.setStrokeWidth(mUnReachedProgressBarWeight);
                // Multiplying by 1.0f forces float division; for example, progress 25 of max 100
                // gives 0.25 × 360 = 90 degrees.
                float sweepAngle = getProgress() * 1.0f / getMax() * 360;//設定扇形掃過的角度
                // The arc starts at 0 degrees (three o'clock) and sweeps clockwise over the same
                // circle as the ring; with useCenter false, only the stroke is drawn, not a wedge.
                canvas.drawArc(new RectF(0, 0, mRadius * 2, mRadius * 2), 0, sweepAngle, false, mPaint); //描繪扇形

                //顯示進度
                mPaint.setColor(DEFAULT_TEXT_COLOR);
                mPaint.setXfermode(null);
                mPaint.setTextSize(Utils.getPaintTextSize(mContext, 50));
                mPaint.setStrokeWidth(dp2px(1));
                mPaint.setStyle(Paint.Style.FILL);

                float textWidth1 = mPaint.measureText(PerCentage);
                float position = mRadius - (textWidth1 / 2);
                Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                mPaint.setTypeface(font);
                // The percentage is centred horizontally like the name, with its baseline at
                // 1.2·mRadius, just below the centre.
                canvas.drawText(PerCentage, position, mRadius * 1.20F, mPaint);//繪製進度文字
            }

            canvas.restore();
        }
    }

}
