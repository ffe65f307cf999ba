/*
 * Small helpers for reading a text asset into a string, scaling a text size against a 720x1280
 * reference screen, and checking a string against an 11-digit mobile number pattern.
 */
package com.welrinor.medical.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
    /**
     * 获取Assets文件
     * @param mContext
     * @param filename 文件名
     * @return
     */
    public static String getAssetsString(Context mContext, String filename) {
        InputStream jsonStream = null;
        StringBuilder sb = new StringBuilder();
        try {
            // On IOException the text read so far, possibly empty, is returned instead of an
            // error.
            jsonStream = mContext.getAssets().open(filename);

            BufferedReader br = new BufferedReader(new InputStreamReader(jsonStream));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line endings, so here every line, the last one included, ends
                // with "\n".
                sb.append(line+"\n");
            }
            br.close();
            jsonStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    public static int getPaintTextSize(Context mContext,int textsize){

        DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
        int screenWidth = metric.widthPixels;     // 屏幕宽度
        int screenHeight = metric.heightPixels;   // 屏幕高度
        float fw=screenWidth/720f;
        float fh=screenHeight/1280f;
        // The smaller ratio keeps text within both dimensions; for example, 1080x2400 gives ratios
        // of 1.5 and 1.875, so 20 becomes 30.
        int myTextSize=Math.round(textsize*Math.min(fw,fh));

        return myTextSize;
    }
    /**
     * 判断是否为手机号
     *
     * @param phone 电话号码字符串
     * @return 是否为手机号
     */
    public static boolean isMobilePhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // matches tests the whole string: 1, then 3, 5, 7 or 8, then nine digits; "13800000000"
        // passes and "12800000000" fails.
        return phone.matches("[1][3578]\\d{9}");

    }
}
