package com.welrinor.medical.util;

/**
 * The languages the app offers; getLanguage() is the value stored under the "language" preference.
 */
public enum LanguageType {
    CHINESE("zh"),
    TAIWAN("zh_TW"),
    ENGLISH("en");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
