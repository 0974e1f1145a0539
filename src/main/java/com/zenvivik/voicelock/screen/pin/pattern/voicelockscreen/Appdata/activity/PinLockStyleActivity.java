/*
 * Lists KEY_STYLES and stores the picked one. The adapter receives the same array, so the position
 * it reports indexes KEY_STYLES directly. A pick only writes the preference; the lock screen reads
 * it when it is next created.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.PinStyleAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

/**
 * Key style of the lock screen's keypad. A tap keeps the style's picture in
 * "pin_lock_button_style"; the lock screen draws its keys with it.
 */
public class PinLockStyleActivity extends AppCompatActivity implements PinStyleAdapter.OnStyleSelectedListener {

    /**
     * The key pictures; the first is the default.
     */
    public static final Integer[] KEY_STYLES = {R.drawable.pin_style_1, R.drawable.pin_style_2};

    private Toolbar toolbar;
    private RecyclerView styleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock_style);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.style_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        styleList = findViewById(R.id.rvPinStyle);
        styleList.setLayoutManager(new LinearLayoutManager(this));
        // The same array goes to the adapter, so row i shows KEY_STYLES[i].
        styleList.setAdapter(new PinStyleAdapter(this, KEY_STYLES, this));
    }

    @Override
    public void onStyleSelected(int position) {
        // A drawable id is stored; LockScreenAppActivity falls back to KEY_STYLES[0] when nothing
        // is stored.
        AppPreferences.getInstance(this).putInt("pin_lock_button_style", KEY_STYLES[position]);
    }
}
