/*
 * Settings screen with three checkboxes, for date/time display, vibration and lock sound, plus
 * rows that open the system screen-lock setup and an ad before FakeIconActivity. onCreate loads
 * the layout, an ad and both preference stores, then bindview restores each checkbox and wires the
 * listeners. Checkbox changes go through onCheckedChanged. Each write stores a "pref changed" flag
 * next to the value, and bindview uses that flag to tell a first run, which gets the default of
 * enabled, from a saved choice. Back always returns to FirstActivity.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

/**
 * Settings screen. The date/time choice is stored in the default SharedPreferences; vibration and
 * lock sound are stored through AppPreferences.
 */
public class Setting_Activity extends AppCompatActivity implements CheckBox.OnCheckedChangeListener{

    /**
     * check1 controls date/time display, check2 controls vibration and check3 controls lock sound.
     */
    CheckBox check1;
    CheckBox check2;
    CheckBox check3;
    LinearLayout check_box_menu;
    LinearLayout lock_screen_vibrate;
    LinearLayout lock_sound;
    TextView checktext1;
    TextView checktext2;
    LinearLayout system_lock_disable;
    LinearLayout changeDynamicIcon;

    private SharedPreferences prefs;

    AppPreferences appPrefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        new AdmobAds(Setting_Activity.this).smallrefreshAd(Setting_Activity.this, findViewById(R.id.fl_adplaceholder));

        // Both stores must be ready before bindview, which reads them immediately.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        appPrefs = AppPreferences.getInstance(Setting_Activity.this);
        bindview();
    }

    private void bindview() {
        check1=findViewById(R.id.check1);
        // The listeners are attached before the setChecked calls below. Any setChecked that
        // changes a box's state therefore also runs onCheckedChanged and writes that preference
        // and its changed flag.
        check1.setOnCheckedChangeListener(this);
        check2=findViewById(R.id.check2);
        check2.setOnCheckedChangeListener(this);
        check3=findViewById(R.id.check3);
        check3.setOnCheckedChangeListener(this);

        checktext1=findViewById(R.id.checktext1);
        checktext2=findViewById(R.id.checktext2);
        // Without a saved choice, date/time is treated as shown. The label names the opposite
        // action: a checked box reads "Hide Date & Time".
        if (!prefs.getBoolean("isTimeDatePrefrenceChange",false)){
            check1.setChecked(true);
            checktext1.setText("Hide Date & Time");
        }else{
            if( prefs.getBoolean("isShowDateTime",false) == true){
                checktext1.setText("Hide Date & Time");
                check1.setChecked(true);
            }else{
                checktext1.setText("Show Date & Time");
                check1.setChecked(false);
            }
        }
        // On a first run, vibration is written as enabled before the box is checked.
        if (!appPrefs.getBoolean("is_vibration_pref_change", false)) {
            appPrefs.putBoolean("is_vibrate_enable", true);
            check2.setChecked(true);
            checktext2.setText(getResources().getString(R.string.vibration_enable));
        } else {
            if (appPrefs.getBoolean("is_vibrate_enable", false)) {
                checktext2.setText(getResources().getString(R.string.vibration_enable));
                check2.setChecked(true);

            } else {
                checktext2.setText(getResources().getString(R.string.vibration_disable));
                check2.setChecked(false);
            }
        }
        // Lock sound follows the same first-run rule as vibration, but it has no label to update.
        if (!appPrefs.getBoolean("is_lock_sound_pref_change", false)) {
            appPrefs.putBoolean("is_lock_sound_enable", true);
            check3.setChecked(true);

        } else {
            if (appPrefs.getBoolean("is_lock_sound_enable", false)) {
                check3.setChecked(true);
            } else {
                check3.setChecked(false);
            }
        }
        check_box_menu=findViewById(R.id.check_box_menu);
        // A row click does not toggle the box; it rewrites the box's current state. The unchecked
        // branch leaves the changed flag untouched.
        check_box_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check1.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isTimeDatePrefrenceChange", true);
                    editor.putBoolean("isShowDateTime", true);
                    editor.commit();
                    checktext1.setText("Hide Date & Time");
                }
                else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isShowDateTime", false);
                    editor.commit();
                    checktext1.setText("Show Date & Time");
                }
            }
        });
        lock_screen_vibrate = findViewById(R.id.lock_screen_vibrate);
        lock_screen_vibrate.setOnClickListener(new View.OnClickListener() {


           @Override
            public void onClick(View v) {
                // Mirrors check2's current state into the preferences and the label, just as
                // onCheckedChanged does.
                if ((check2.isChecked())) {
                    setVibrationEnabled(true);
                } else {
                    setVibrationEnabled(false);
                }
            }
        });

        lock_sound = findViewById(R.id.lock_sound);
        lock_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((check3.isChecked())) {
                    setLockSoundEnabled(true);
                } else {
                    setLockSoundEnabled(false);
                }
            }
        });

        system_lock_disable=findViewById(R.id.system_lock_disable);
        system_lock_disable.setOnClickListener(view -> {
            openSystemLockSettings();
        });
        changeDynamicIcon=findViewById(R.id.changeDynamicIcon);
        changeDynamicIcon.setOnClickListener(
            view -> {
                openFakeIconAd();

            }
        );

    }

    private void openSystemLockSettings() {
        // Sets the application-wide suppressBackground flag before the system screen is started.
        MyApplication.suppressBackground = true;
        Log.d("AppBackgroundMinimized", "systemLockIntent: ");
            Intent systemLockIntent = new Intent(
                DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            startActivity(systemLockIntent);

    }

    private void openFakeIconAd() {
        // Hands FakeIconActivity to AdmobAds.showadmobads. Every callback here is empty, so this
        // activity does not react to any ad outcome.
        new AdmobAds(Setting_Activity.this).showadmobads(Setting_Activity.this, FakeIconActivity.class, new AdmobAds.OnIntertistialAdsListner() {
            @Override
            public void onAdsLoaded() {

            }

            @Override
            public void onAdsFailedToLoad(int i) {

            }

            @Override
            public void onLoggingImpression() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAllEmpty() {

            }

            @Override
            public void onAdsDismissed() {
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()){
            case R.id.check1:
                SharedPreferences.Editor editor = prefs.edit();
                // The changed flag is written on every change, in either direction, so bindview
                // stops applying the first-run default.
                editor.putBoolean("isTimeDatePrefrenceChange", true);

                if(isChecked) {
                    editor.putBoolean("isShowDateTime", true);
                    editor.commit();
                    checktext1.setText("Hide Date & Time");

                }
                else {
                    editor.putBoolean("isShowDateTime", false);
                    editor.commit();
                    checktext1.setText("Show Date & Time");
                }
            break;
            case R.id.check2:
                setVibrationEnabled(isChecked);
                break;
            case R.id.check3:
                setLockSoundEnabled(isChecked);
                break;
        }

    }
    /**
     * Writes the changed flag and the enabled value, then sets the label to match. bindview reads
     * these same keys.
     */
    private void setVibrationEnabled(boolean isVibrationEnabled) {

        appPrefs.putBoolean("is_vibration_pref_change", true);

        if (isVibrationEnabled) {

            appPrefs.putBoolean("is_vibrate_enable", true);
            checktext2.setText(getResources().getString(R.string.vibration_enable));


        } else {
            appPrefs.putBoolean("is_vibrate_enable", false);
            checktext2.setText(getResources().getString(R.string.vibration_disable));
        }
    }

    /**
     * Stores the value directly; lock sound has no label to update.
     */
    private void setLockSoundEnabled(boolean isLockSoundEnabled) {
        appPrefs.putBoolean("is_lock_sound_pref_change", true);
        appPrefs.putBoolean("is_lock_sound_enable", isLockSoundEnabled);
    }

    @Override
    public void onBackPressed() {
        // Back always opens FirstActivity and finishes, instead of returning to whichever screen
        // opened settings.
        Intent myIntent = new Intent(Setting_Activity.this, FirstActivity.class);
        startActivity(myIntent);
        finish();
    }
}
