/*
 * Static helpers for reading and writing strings in the private "PREF_PROFILE" preferences file.
 * Each call reopens the file by name through getPreferences, so no state is kept between calls.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ADSharedPref {

    public static final String PREF_NAME = "PREF_PROFILE";

    public static final String VLINK = "VLINK";
    public static final String VID = "VID";
    public static final String SPIN = "SPIN";

    public static final String adsurl = "adsurl";

    public static void setString(Context context, String key, String value) {
        // commit writes synchronously before returning, and its boolean result is dropped.
        ADSharedPref.getEditor(context).putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return ADSharedPref.getPreferences(context).getString(key, defaultValue);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so callers must put their values and commit on the same
     * returned instance.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return ADSharedPref.getPreferences(context).edit();
    }
}
