// Stands in for CustomBanner's com.donkingliang.banner.CustomBanner (written from the app's caller
// StoreDeviceDetailActivity, which declares it in a layout and calls setPages): a ViewPager with one page per item,
// each page made by the ViewCreator and filled by its updateUI; the user swipes between them.
package com.donkingliang.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import java.util.List;

public class CustomBanner<T> extends ViewPager {

    public interface ViewCreator<T> {
        View createView(Context context, int position);

        void updateUI(Context context, View view, int position, T data);
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPages(final ViewCreator<T> creator, final List<T> data) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = creator.createView(getContext(), position);
                creator.updateUI(getContext(), page, position, data.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
