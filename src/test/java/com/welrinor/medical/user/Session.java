package com.welrinor.medical.user;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.*;
import android.view.*;
import android.widget.*;

import com.welrinor.medical.MyApplication;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.server.FakeServer;
import com.welrinor.medical.util.netutils.DataServce;
import com.welrinor.medical.util.netutils.Retrofit;
import com.welrinor.medical.util.netutils.bean.UerLoginXML;

import org.robolectric.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: an account logged in on the replacement server, the looper run until replies arrive. */
final class Session {
    static FakeServer server;

    /** A new account logged in as the login screens leave the app; returns its mobile number. */
    static String logIn() throws Exception {
        server = TestServer.get();
        String phone = String.format("139%08d", new Random().nextInt(100_000_000));
        server.addUser(phone, "123456");
        UerLoginXML reply = Retrofit.create(DataServce.class).userLogin(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", phone).addFormDataPart("password", "123456").build()).toBlocking().first();
        MyApplication app = MyApplication.getInstance();
        app.setmIsLogin(true);
        app.setmToken(reply.getSecurityToken());
        app.setUserId(reply.getUserId());
        app.setUserName(phone);
        return phone;
    }

    static Map<String, String> attrs(String phone) {
        return server.user(phone).attrs;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String started(Activity activity) {
        return name(shadowOf(activity).getNextStartedActivity());
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Runs the main looper (replies come from the io threads) until the condition holds; fails after 10 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 400 && !met; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
            met = condition.call();
        }
        assertTrue(met);
    }

    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The screen's location service has a GPS fix (permission granted) and the geocoder names the place. */
    static void locatedIn(Context screen, String country, String province, String city) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = screen.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        Place.address = new Address(Locale.CHINA);
        Place.address.setCountryName(country);
        Place.address.setAdminArea(province);
        Place.address.setLocality(city);
    }

    /** Every Geocoder names the place of locatedIn (Robolectric's own answers per instance). */
    @Implements(Geocoder.class)
    public static class Place {
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return Collections.singletonList(address);
        }
    }
}
