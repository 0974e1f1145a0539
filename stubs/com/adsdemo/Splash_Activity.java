// Stand-in for the maker's ad module (com.adsdemo.Splash_Activity): the splash base. No ad data is
// fetched and no ad is loaded; datainstilize keeps the privacy-page address of the app's server
// and answers onsuccess.
package com.adsdemo;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;

public class Splash_Activity extends AppCompatActivity {

    /**
     * Stores "Privacy URL" (read by T_T_Web_Activity) in the package-named preferences, then calls
     * onsuccess.
     */
    public void datainstilize(Activity activity, ServerdataDone serverdataDone) {
        AdmobAds.mysharedpreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        AdmobAds.mysharedpreferences.edit().putString("Privacy URL", APIClient.BASE_URL + "privacy").commit();
        serverdataDone.onsuccess();
    }

    public void LoadADMOBIntertistialAds() {
    }

    public void LoadADMOBIntertistialAds1() {
    }
}
