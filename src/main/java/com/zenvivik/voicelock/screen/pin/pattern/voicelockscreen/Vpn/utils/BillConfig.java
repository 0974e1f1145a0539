/*
 * Opens the private "snow-intro-slider" preferences file and one editor for it when the object is
 * built.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BillConfig {
    public static final String BUNDLE = "Bundle";
    public static final String COUNTRY_DATA = "Country_data";
    private static final String PREF_NAME = "snow-intro-slider";
    private Context _context;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;

    public BillConfig(Context context) {
        _context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The editor is created once and kept for the object's lifetime, so values put through it
        // apply only after a commit or apply on this same editor.
        editor = pref.edit();
    }
}
