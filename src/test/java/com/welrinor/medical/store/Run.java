package com.welrinor.medical.store;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welrinor.medical.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.welrinor.medical.Screens.until;

/** The store tests' own helpers: waiting for the detail screen's images, the names a list shows. */
final class Run {
    /** Waits for the detail screen's images (Glide's two banner pages, the detail image's size), so none lands in a later test. */
    static void imagesArrived(Activity detail) throws InterruptedException {
        ViewGroup banner = detail.findViewById(R.id.banner);
        SubsamplingScaleImageView image = detail.findViewById(R.id.im_detail);
        until("images", () -> image.getSWidth() > 0 && banner.getChildCount() == 2
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null && ((ImageView) banner.getChildAt(1)).getDrawable() != null);
    }

    /**
     * The list is laid out (a layout that shows its end asks for more) and no request of its screen is under way: the
     * progress dialog is gone and the refresh spinner stopped.
     */
    static boolean settled(RecyclerView list) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean refreshing = list.getParent() instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) list.getParent()).isRefreshing();
        return !list.isLayoutRequested() && !list.hasPendingAdapterUpdates() && (dialog == null || !dialog.isShowing()) && !refreshing;
    }

    /** The names the list's rows show, top to bottom (in the view with this id, tv_name unless given). */
    static List<String> names(RecyclerView list, int... id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(id.length > 0 ? id[0] : R.id.tv_name);
            if (name != null && name.isShown()) names.add(((TextView) name).getText().toString());
        }
        return names;
    }
}
