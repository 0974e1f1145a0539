package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value store, kept in the "app_preferences" file, apart from the default
 * SharedPreferences (which hold "activekey" and the other settings read through PreferenceManager).
 */
public class AppPreferences {
    private static final String PREFS_NAME = "app_preferences";
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light wrapper; the SharedPreferences behind it is the one instance the system keeps for the
     * file, so every caller reads what any other caller wrote.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
