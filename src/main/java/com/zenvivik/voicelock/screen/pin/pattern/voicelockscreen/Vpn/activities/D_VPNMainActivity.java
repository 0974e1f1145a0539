/*
 * Sets up a toolbar titled from vpn_title and two buttons. Login shows LoginDialog over this
 * screen, and continue replaces this screen with the main menu T_T_Main2_Activity. As in the menu,
 * back replaces this screen with T_T_Back_Activity.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Back_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.dialog.LoginDialog;

/**
 * VPN screen: opens the login dialog or continues to the main menu. No tunnel is built here.
 */
public class D_VPNMainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button btnLogin, btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_vpn_main);
        toolbar = findViewById(R.id.toolbar);
        // The title is set only after the toolbar becomes the support action bar, because
        // getSupportActionBar returns that bar only from this point on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.vpn_title));

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag names the fragment in the fragment manager. The dialog keeps its values
                // in AppPreferences, so nothing comes back to this activity.
                new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
            }
        });
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(D_VPNMainActivity.this, T_T_Main2_Activity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(D_VPNMainActivity.this, T_T_Back_Activity.class));
        finish();
    }
}
