package com.welrinor.medical.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the stored language (a LanguageType value) to a context's resources.
 */
public class LanguageUtil {

    public static Locale getLocale(String language) {
        if (LanguageType.ENGLISH.getLanguage().equals(language)) {
            return Locale.ENGLISH;
        }
        if (LanguageType.TAIWAN.getLanguage().equals(language)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.SIMPLIFIED_CHINESE;
    }

    /** The language the app shows now, from the stored preference. */
    public static Locale getLocaleLanguage(Context context) {
        return getLocale((String) SharedPreferencesUtils.getParam(context, "language",
                LanguageType.CHINESE.getLanguage()));
    }

    /** Updates the resources of context in place (the way below API 24). */
    public static void changeAppLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(getLocale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** A context whose resources show the stored language (API 24 and above). */
    public static Context attachBaseContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocaleLanguage(context));
        return context.createConfigurationContext(configuration);
    }
}
