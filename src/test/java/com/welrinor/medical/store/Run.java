package com.welrinor.medical.store;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welrinor.medical.MyApplication;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.util.netutils.DataServce;
import com.welrinor.medical.util.netutils.Retrofit;
import com.welrinor.medical.util.netutils.bean.UerLoginXML;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;

import static org.junit.Assert.fail;

/** Shared by the store tests: lets the main looper run until a reply has arrived, and logs an account in. */
final class Run {
    /** Runs the main looper (replies arrive from the io threads) until ok holds; fails after 20 s. */
    static void until(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no " + what);
            Thread.sleep(10);
        }
    }

    /** Waits for the detail screen's images (Glide's two banner pages, the detail image's size), so none lands in a later test. */
    static void imagesArrived(Activity detail) throws InterruptedException {
        ViewGroup banner = detail.findViewById(R.id.banner);
        SubsamplingScaleImageView image = detail.findViewById(R.id.im_detail);
        until("images", () -> image.getSWidth() > 0 && banner.getChildCount() == 2
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null && ((ImageView) banner.getChildAt(1)).getDrawable() != null);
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

    /** Adds this account to the server, logs it in with the app's client and keeps the session as the login screens do. */
    static void login(String phone) throws Exception {
        TestServer.get().addUser(phone, "secret1");
        MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("appId", "1008")
                .addFormDataPart("name", phone).addFormDataPart("password", "secret1").build();
        UerLoginXML reply = Retrofit.create(DataServce.class).userLogin(form).toBlocking().first();
        MyApplication app = MyApplication.getInstance();
        app.setmIsLogin(true);
        app.setUserId(reply.getUserId());
        app.setmToken(reply.getSecurityToken());
    }
}
