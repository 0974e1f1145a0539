// Stand-in for the maker's ad module (com.adsdemo.AdmobAds), which is not to be had. Ads are not
// rebuilt: no ad is shown, the ad slots stay empty and the calls that open a screen open it at once.
package com.adsdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

public class AdmobAds {

    /**
     * "1" sends the splash and the exit screen to the VPN screen.
     */
    public static String VPNScreen = "0";

    /**
     * The package-named preferences, set by Splash_Activity.datainstilize and T_T_Web_Activity.
     */
    public static SharedPreferences mysharedpreferences;

    public AdmobAds(Activity activity) {
    }

    /**
     * No ad: the slot is hidden.
     */
    public void refreshAd(Activity activity, FrameLayout frameLayout) {
        smallrefreshAd(activity, frameLayout);
    }

    public void smallrefreshAd(Activity activity, View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * No interstitial: the screen opens at once. The callers' listeners are empty.
     */
    public void showadmobads(Activity activity, Class<?> cls, OnIntertistialAdsListner listner) {
        activity.startActivity(new Intent(activity, cls));
    }

    public void Admobsplashads(Activity activity, Class<?> cls, OnIntertistialAdsListner listner) {
        activity.startActivity(new Intent(activity, cls));
    }

    public void showadmobadswithintent(Activity activity, Intent intent, OnIntertistialAdsListner listner) {
        activity.startActivity(intent);
    }

    /**
     * No interstitial to show: the callers open their screen from onAllEmpty, called once.
     */
    public void showadmobadswithoutintent(Activity activity, OnIntertistialAdsListner listner) {
        listner.onAllEmpty();
    }

    public interface OnIntertistialAdsListner {
        void onAdsLoaded();

        void onAdsFailedToLoad(int i);

        void onLoggingImpression();

        void onAdClicked();

        void onAllEmpty();

        void onAdsDismissed();
    }
}
