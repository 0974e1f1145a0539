/*
 * Runs the launch screen: the base Splash_Activity's datainstilize does the setup, and on success
 * this class flags the app-open manager, preloads two interstitial ads and routes onward through
 * launchNextScreen. launchNextScreen picks the lock screen, the VPN screen or the main screen from
 * a stored preference and a static flag, and SplashResponseCallback calls it on every outcome too.
 * GetKeyid and getId form a separate chain: fetch the device's public IP off the main thread, then
 * post it to the server.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.adsdemo.AdmobAds;
import com.adsdemo.AppOpenManager;
import com.adsdemo.ServerdataDone;
import com.adsdemo.Splash_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.LockScreenAppActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.activities.D_VPNMainActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.data.AdsApiInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Scanner;

public class T_T_Splash_Activity extends Splash_Activity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t__t__splash_);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // prefs must be set before launchNextScreen runs, since that method reads activekey from
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        datainstilize(this,new ServerdataDone() {
            @Override
            public void onsuccess() {
                AppOpenManager.splshopen=true;
                LoadADMOBIntertistialAds();
                LoadADMOBIntertistialAds1();

                launchNextScreen();

            }

            @Override
            public void fail() {

            }

            // Starts a fresh instance of this activity and finishes the current one, so only one
            // splash remains.
            @Override
            public void reloadActivity() {
                startActivity(new Intent(T_T_Splash_Activity.this, T_T_Splash_Activity.class));
                finish();
            }
        });
    }



    public void launchNextScreen() {
        Intent i;
        String key = "is_lock_show_on_open_app";
        // The lock counts as active only when activekey equals "active", ignoring case; the
        // default "" sends a first run to the VPN flag check instead.
        if (prefs.getString("activekey", "").equalsIgnoreCase("active")) {
            MyApplication.isLockActive = true;
            i = new Intent(this, LockScreenAppActivity.class);
            i.putExtra(key, true);
            // Changing key makes the putExtra below add a second extra: the lock screen gets both
            // is_lock_show_on_open_app and isFromSplash set true, while the VPN and main screens
            // get only is_lock_show_on_open_app.
            key = "isFromSplash";
        }
        else if (AdmobAds.VPNScreen.equals("1")) {
            i = new Intent(this, D_VPNMainActivity.class);
        }else{
            i = new Intent(this, T_T_Main2_Activity.class);
        }

        i.putExtra(key, true);
        startActivity(i);
        // Finishing keeps the splash off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {

    }


    /**
     * Posts the key id to the app's server; SplashResponseCallback stores the answer and moves on.
     */
    public void getId(String keyid) {
        // enqueue returns at once; the server's answer arrives later in SplashResponseCallback.
        APIClient.getClient().create(AdsApiInterface.class).getid(keyid).enqueue(new SplashResponseCallback(this));
    }

    /**
     * Asks a public service for the device's IP and falls back to a second service on IOException.
     * Whatever doInBackground returns, including "", is handed to getId.
     */
    public class GetKeyid extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... strings) {

            try {
                ArrayList<String> urlpart = new ArrayList<>();
                URL url = new URL("https://myexternalip.com/raw");
                URLConnection conn = url.openConnection();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    // Lines are collected while the reader reports ready; only the first is
                    // returned, and an empty list gives "".
                    while (reader.ready()) {
                        String line = reader.readLine();
                        urlpart.add(line);
                        System.out.println(line);
                    }
                } finally {
                    reader.close();
                }
                return urlpart.isEmpty() ? "" : urlpart.get(0);

            } catch (IOException e) {
                e.printStackTrace();


                Log.e("====", "doInBackground: " + e.getMessage());
                try {
                    try (Scanner scanner = new Scanner(new java.net.URL("https://api.ipify.org").openStream(), "UTF-8")) {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole response body as one token.
                        return scanner.useDelimiter("\\A").next();
                    }
                } catch (Exception k) {
                    Log.e("====", k.toString());
                }

            }


            // Reached when both services fail.
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            // onPostExecute runs on the main thread, so getId starts the server call from there.
            getId(s);
        }
    }
}
