/*
 * Shows a full-screen menu with an ad slot and two buttons. Start finishes the menu and opens
 * FirstActivity, privacy opens T_T_Web_Activity on top of it, and back swaps the menu for
 * T_T_Back_Activity. init has to run after setContentView, because it looks the buttons up in the
 * inflated layout.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FirstActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

/**
 * Main menu: opens the voice lock home or the privacy page; back opens the exit screen.
 */
public class T_T_Main2_Activity extends AppCompatActivity {

    Button btnStart, btnPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t__t__main2_);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AdmobAds admobAds = new AdmobAds(T_T_Main2_Activity.this);
        // The ad goes into fl_adplaceholder of the layout set above, so this call has to come
        // after setContentView.
        admobAds.refreshAd(this, findViewById(R.id.fl_adplaceholder));
        init();
    }

    public void init() {
        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FirstActivity's back opens this menu again, so this one is finished.
                startActivity(new Intent(T_T_Main2_Activity.this, FirstActivity.class));
                finish();
            }
        });
        btnPrivacy = findViewById(R.id.btnPrivacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike start, this does not call finish, so the menu stays below the privacy
                // page.
                startActivity(new Intent(T_T_Main2_Activity.this, T_T_Web_Activity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does more than close the menu: it replaces it with the exit screen, and finish
        // keeps the menu from staying under that screen.
        startActivity(new Intent(T_T_Main2_Activity.this, T_T_Back_Activity.class));
        finish();
    }
}
