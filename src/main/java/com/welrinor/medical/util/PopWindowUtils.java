/*
 * Shows popups through one shared PopupWindow instance. getInstante creates that instance on first
 * use, and each show method then does the same steps: it replaces the content view with a newly
 * inflated layout, sets size and focus flags, wires button listeners that report back through an
 * Action1 callback, and shows the popup centred over the anchor view. All show methods act on the
 * static instance, so each call overwrites the content and settings of the previous popup.
 * getInstante must run before any show method. mType records the last button choice in the third
 * popup.
 */
package com.welrinor.medical.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrinor.medical.R;

import rx.functions.Action1;

public class PopWindowUtils extends PopupWindow {
    /**
     * Created on first use by getInstante; every show method configures and shows this object, not
     * the receiver.
     */
    private static PopWindowUtils mPopWindow;
    public static int mType;
    /**
     * Height in pixels, read only by showTextPopWindow2; being public and static, a change here
     * affects every later call.
     */
    public static int mHeight=530;

    /**
     * Not synchronized, so it relies on calls from a single thread. It resets mType to 0 on every
     * call, even when the instance already exists, so mType must be read before the instance is
     * fetched again.
     */
    public static PopWindowUtils getInstante() {

        if (mPopWindow == null) {
            mPopWindow = new PopWindowUtils();
        }
        mType = 0;
        return mPopWindow;
    }
    /**
     * 弹出窗是否正在显示
     *
     * @return
     */
    public boolean isShowPopWindow() {
        // Checks the shared instance rather than this object, so it returns false until
        // getInstante has created it.
        if (mPopWindow != null) {
            return mPopWindow.isShowing();
        }
        return false;
    }

    /**
     * 显示弹出窗
     * @param view
     */
    public void showEditPopWindow(Context context,String hint,View view, final Action1<String> action) {
        // 解析布局
        View contextView = LayoutInflater.from(context).inflate(R.layout.pop_window_edit, null);
        // The layout is inflated with no parent, so its root layout params are dropped; the popup
        // size comes only from the setters below.
        mPopWindow.setContentView(contextView);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setHeight(500);
        // Focusable so the EditText can take input and the soft keyboard.
        mPopWindow.setFocusable(true);

        final EditText edText = (EditText) contextView.findViewById(R.id.ed_content);
        edText.setHint(hint);
        TextView cancle = (TextView) contextView.findViewById(R.id.tv_cancle);
        TextView ok = (TextView) contextView.findViewById(R.id.tv_ok);


        // Cancel reports an empty string, which is also what ok sends for an empty field, so the
        // value alone does not show which button was pressed.
        cancle.setOnClickListener(view1 -> {
            action.call("");
            mPopWindow.dismiss();
        });
        ok.setOnClickListener(view1 -> {
            // Read at click time, so the callback gets whatever was typed last.
            String content=edText.getText().toString();
            action.call(content);
            mPopWindow.dismiss();
        });

        // 显示PopupWindow
        mPopWindow.showAtLocation(view
                , Gravity.CENTER, 0, 0);
    }
    public void showTextPopWindow(Context context, String content,View view) {
        // 解析布局
        View contextView = LayoutInflater.from(context).inflate(R.layout.pop_window_text, null);
        mPopWindow.setContentView(contextView);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setHeight(500);
        mPopWindow.setFocusable(true);

        // Same id as in the edit layout, but here a plain TextView that only displays content.
        final TextView edText = (TextView) contextView.findViewById(R.id.ed_content);
        edText.setText(content);
        TextView ok = (TextView) contextView.findViewById(R.id.tv_ok);


        // Only dismisses; this popup has no callback.
        ok.setOnClickListener(view1 -> {
            mPopWindow.dismiss();
        });

        // 显示PopupWindow
        mPopWindow.showAtLocation(view
                , Gravity.CENTER, 0, 0);
    }
    public void showTextPopWindow2(Context context, String content, View view, final Action1<String> ok ,final Action1<String> cancel) {
        // 解析布局
        View contextView = LayoutInflater.from(context).inflate(R.layout.pop_window_text2, null);
        mPopWindow.setContentView(contextView);
        mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setHeight(mHeight);
        // Not focusable and not outside-touchable; each of the two buttons below dismisses first
        // and then calls its own callback with an empty string.
        mPopWindow.setFocusable(false);
        mPopWindow.setOutsideTouchable(false);
        final TextView edText = (TextView) contextView.findViewById(R.id.ed_content);
        edText.setText(content);
        TextView tvOk = (TextView) contextView.findViewById(R.id.tv_ok);
        TextView tvCancel = (TextView) contextView.findViewById(R.id.tv_cancle);


        tvOk.setOnClickListener(view1 -> {
            mPopWindow.dismiss();
            ok.call("");

        });
        tvCancel.setOnClickListener(v -> {
            mPopWindow.dismiss();
            cancel.call("");

        });
        mPopWindow.showAtLocation(view
                , Gravity.CENTER, 0, 0);
    }
    public void showTextPopWindow3(Context context, View view, final Action1<String> action) {
        // The span offsets below index into this string resource, so in every locale it must be at
        // least 93 characters long, or setSpan throws IndexOutOfBoundsException.
        String content= context.getString(R.string.flash_pop_content);
        final SpannableStringBuilder style=new SpannableStringBuilder(content);
        // One callback receives four codes: "3" and "4" from the two spans, "1" from ok and "0"
        // from cancel.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.call("3");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#06C697"));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.call("4");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#06C697"));
                ds.setUnderlineText(false);
            }
        };

        // Exclusive at both ends, so text inserted at an edge is not added to the span; characters
        // 80 to 85 become clickable.
        style.setSpan(clickableSpan,80, 86, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Characters 88 to 92 become the second link.
        style.setSpan(clickableSpan2,88, 93, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 解析布局
        View contextView = LayoutInflater.from(context).inflate(R.layout.pop_window_text3, null);
        mPopWindow.setContentView(contextView);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        final TextView edText = (TextView) contextView.findViewById(R.id.ed_content);
        TextView ok = (TextView) contextView.findViewById(R.id.tv_ok);
        TextView cancle = (TextView) contextView.findViewById(R.id.tv_cancle);
        // Needed for ClickableSpan.onClick to fire; without a LinkMovementMethod the spans are
        // only styled.
        edText.setMovementMethod(LinkMovementMethod.getInstance());
        edText.setText(style);

        ok.setOnClickListener(view1 -> {
            // Set before the callback runs, so the callback can already read mType as 1; cancel
            // sets it to 0.
            mType=1;
            action.call("1");
            mPopWindow.dismiss();
        });
        cancle.setOnClickListener(view1 -> {
            mType=0;
            action.call("0");
            mPopWindow.dismiss();
        });

        // 显示PopupWindow
        if (view!=null){
            // With a null anchor, the popup is configured but never shown, so no callback can
            // fire.
            mPopWindow.showAtLocation(view
                    , Gravity.CENTER, 0, 0);
        }

    }
    public void showTextPopWindow4(Context context,View view,String lans, final Action1<String> action) {

        // 解析布局
        View contextView = LayoutInflater.from(context).inflate(R.layout.pop_window_text4, null);
        mPopWindow.setContentView(contextView);
        mPopWindow.setOutsideTouchable(true);
        // Fixed pixel size, unlike the wrap-content widths of the other popups, so it does not
        // scale with the screen.
        mPopWindow.setWidth(840);
        mPopWindow.setHeight(1300);
        mPopWindow.setFocusable(true);
        final TextView tvMassage = (TextView) contextView.findViewById(R.id.ed_content);
        ImageView imClear = (ImageView) contextView.findViewById(R.id.im_clear);

        // contains is a substring test, so a value such as "en_US" selects 7.txt; a null lans
        // throws NullPointerException.
        if (lans.contains("en")){
            tvMassage.setText(Utils.getAssetsString(context,"7.txt"));
        }else {
            tvMassage.setText(Utils.getAssetsString(context,"2.txt"));
        }

        imClear.setOnClickListener(view1 -> {
            // Dismisses before calling action, as showTextPopWindow2 does, whereas the edit and
            // third popups call the callback first.
            mPopWindow.dismiss();
            action.call("");

        });

        // 显示PopupWindow
        if (view!=null){
            mPopWindow.showAtLocation(view
                    , Gravity.CENTER, 0, 0);
        }

    }
}
