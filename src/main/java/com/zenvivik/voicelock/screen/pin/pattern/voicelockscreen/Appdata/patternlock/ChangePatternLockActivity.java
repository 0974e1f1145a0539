/*
 * Settings screen for the pattern lock. It shows a toggle tied to the
 * "is_pattern_lock_enable_voice" flag in AppPreferences and a button that opens
 * PatternLockActivity in change mode. onCreate first binds the views, then styles them, attaches
 * listeners and finally syncs the toggle from the stored flag, so the stored value wins over the
 * checked state forced during setup. Tapping the toggle flips the stored flag and the widget
 * together. The change button hands control to the pattern screen and closes this one.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

/**
 * Handles its own clicks; onClick tells the back icon, toggle and change button apart by view id.
 */
public class ChangePatternLockActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView patternLockStatus, changePatternText, changePatternButton;
    private ToggleButton patternStatusToggle;
    private Toolbar toolbar;
    private SharedPreferences preferences;

    private void bindViews() {
        backButton = findViewById(R.id.ivBack);
        patternLockStatus = findViewById(R.id.tvPatternLockStatus);
        changePatternText = findViewById(R.id.tvChangePattern);
        patternStatusToggle = findViewById(R.id.tbPatternStatus);
        changePatternButton = findViewById(R.id.ivChangePattern);
        toolbar = findViewById(R.id.toolbar);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        LockUtils.setArialFontById(this, R.id.tvHeaderForSetting);
        LockUtils.setArialFont(this, patternLockStatus);
        LockUtils.setArialFont(this, changePatternText);
        // Provisional checked state only; updateToggleState, run later in onCreate, replaces it
        // with the stored flag.
        patternStatusToggle.setChecked(true);
       preferences =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        patternStatusToggle.setOnClickListener(this);
        changePatternButton.setOnClickListener(this);
    }

    private void updateToggleState() {
        if (AppPreferences.getInstance(this).getBoolean("is_pattern_lock_enable_voice", false)) {
            patternStatusToggle.setChecked(true);
        } else {
            patternStatusToggle.setChecked(false);
        }
    }

    /**
     * The stored flag, not the widget, decides the new state. The ToggleButton has already flipped
     * itself on the click, and the setChecked calls make it show whatever was just saved: for
     * example, stored false becomes true and the toggle ends checked.
     */
    private void toggleVoiceLock() {
        if (AppPreferences.getInstance(this).getBoolean("is_pattern_lock_enable_voice", false)) {
            AppPreferences.getInstance(this).putBoolean("is_pattern_lock_enable_voice", false);
            patternStatusToggle.setChecked(false);
        } else {
            AppPreferences.getInstance(this).putBoolean("is_pattern_lock_enable_voice", true);
            patternStatusToggle.setChecked(true);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivBack) {
            onBackPressed();
        } else if (id == R.id.ivChangePattern) {
            // The change flag makes the pattern screen ask for the old pattern before accepting a
            // new one; finish() drops this screen from the back stack, so leaving the pattern
            // screen does not return here.
            Intent intent = new Intent(this, PatternLockActivity.class);
            intent.putExtra("is_change_pattern_lock",true);
            startActivity(intent);
            finish();
        } else if (id == R.id.tbPatternStatus) {
            toggleVoiceLock();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pattern_lock);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Order matters: every later step dereferences views found by bindViews, and
        // updateToggleState must come after setupToolbar so the stored flag overrides the forced
        // checked state.
        bindViews();
        setupToolbar();
        setClickListeners();
        updateToggleState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Every menu item is reported as handled, though only the home item triggers an action.
        return true;
    }
}
