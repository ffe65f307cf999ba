package com.welrinor.medical.user;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.*;
import android.view.*;

import com.welrinor.medical.TestServer;

import org.robolectric.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.*;

import static org.robolectric.Shadows.shadowOf;

/** The user tests' own helpers: the account's attributes on the server, intents, views, a place for the location. */
final class Session {
    static Map<String, String> attrs(String phone) throws Exception {
        return TestServer.get().user(phone).attrs;
    }

    static String started(Activity activity) {
        return name(shadowOf(activity).getNextStartedActivity());
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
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
