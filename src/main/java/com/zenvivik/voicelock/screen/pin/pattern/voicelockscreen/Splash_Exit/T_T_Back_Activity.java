/*
 * Shows an exit confirmation screen with an ad, where the system back key is ignored, so only the
 * two image buttons leave it. On API 23 and later it requests storage and network permissions when
 * any is missing, then sets up the ad and buttons without waiting for the answer. Yes ends the
 * process; no goes to the VPN screen or the main screen depending on a static flag in AdmobAds.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.activities.D_VPNMainActivity;

public class T_T_Back_Activity extends AppCompatActivity {


    ImageView yes_btn, no_btn;


    /**
     * Left empty so a back press cannot dismiss this screen; the user has to pick yes or no.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t__t__back_);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= 23) {
            // The request fires if even one of the five permissions is missing, and then asks for
            // all five; 10 is the request code.
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE"}, 10);
            }
        }

        // The ad goes into the fl_adplaceholder view of this layout, so setContentView must run
        // first.
        AdmobAds admobAds = new AdmobAds(T_T_Back_Activity.this);
        admobAds.refreshAd(this, findViewById(R.id.fl_adplaceholder));
        init();
    }

    public void init() {
        yes_btn = findViewById(R.id.yes_btn);
        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System.exit(0) terminates the whole process, not just this activity.
                System.exit(0);
                finishAffinity();
            }
        });
        no_btn = findViewById(R.id.no_btn);
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VPNScreen is compared with the exact string "1"; any other value goes to
                // T_T_Main2_Activity. This activity finishes in both branches so it does not stay
                // on the back stack.
                if (AdmobAds.VPNScreen.equals("1")) {
                    Intent intent = new Intent(T_T_Back_Activity.this, D_VPNMainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    startActivity(new Intent(T_T_Back_Activity.this, T_T_Main2_Activity.class));
                    finish();
                }
            }
        });
    }
}
