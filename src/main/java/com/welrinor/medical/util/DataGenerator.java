package com.welrinor.medical.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrinor.medical.R;

/**
 * The three bottom tabs of MainActivity (devices, store, personal centre): icon, pressed icon and title.
 */
public class DataGenerator {
    public static final int[] mTabRes = {R.mipmap.tab_device, R.mipmap.tab_store, R.mipmap.tab_user};
    public static final int[] mTabResPressed = {R.mipmap.tab_device_selected, R.mipmap.tab_store_selected,
            R.mipmap.tab_user_selected};
    public static final int[] mTabTitle = {R.string.tab_device, R.string.tab_store, R.string.tab_user};

    /** The tab's view in its normal state; MainActivity repaints it when the tab is selected. */
    public static View getTabView(Context context, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_content, null);
        ImageView image = view.findViewById(R.id.tab_content_image);
        image.setImageResource(mTabRes[position]);
        TextView text = view.findViewById(R.id.tab_content_text);
        text.setText(mTabTitle[position]);
        text.setTextColor(ContextCompat.getColor(context, R.color.color_text));
        return view;
    }
}
