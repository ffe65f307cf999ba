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
import com.welrinor.medical.Screens;
import com.welrinor.medical.TestServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

/** The store tests' own helpers: waiting for the detail screen's images, the names a list shows, a toast a step shows. */
final class Run {
    /** Does the step and waits for the toast it shows, which must say this. */
    static void toastAfter(String text, TestServer.Step step) throws Exception {
        int shown = ShadowToast.shownToastCount();
        step.run();
        Screens.until("a toast", () -> ShadowToast.shownToastCount() > shown);
        assertEquals(text, Screens.toast());
    }

    /** Waits for the detail screen's images (Glide's two banner pages, the detail image's size), so none lands in a later test. */
    static void imagesArrived(Activity detail) throws InterruptedException {
        ViewGroup banner = detail.findViewById(R.id.banner);
        SubsamplingScaleImageView image = detail.findViewById(R.id.im_detail);
        Screens.until("images", () -> image.getSWidth() > 0 && banner.getChildCount() == 2
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null && ((ImageView) banner.getChildAt(1)).getDrawable() != null);
    }

    /**
     * Waits until the list shows what ok expects and has settled, for 20 rounds of the main looper in a row: it is laid
     * out (a layout that shows its end asks for more) and no request of its screen is under way (the progress dialog
     * gone, the refresh spinner stopped). The rounds cover a request whose spinner an earlier one's end switched off.
     */
    static void until(String what, RecyclerView list, BooleanSupplier ok) throws InterruptedException {
        int[] calm = {0};
        Screens.until(what, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean refreshing = list.getParent() instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) list.getParent()).isRefreshing();
            boolean settled = !list.isLayoutRequested() && !list.hasPendingAdapterUpdates() && (dialog == null || !dialog.isShowing()) && !refreshing;
            calm[0] = ok.getAsBoolean() && settled ? calm[0] + 1 : 0;
            return calm[0] >= 20;
        });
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
