/*
 * Sets up the screen in onCreate: it binds views, draws the background and date/time, and chooses
 * between the time keypad and the PIN button. Listeners are attached only outside preview. Every
 * successful path ends in unlock(). The PIN and pattern screens report success only through the
 * ISLOCKED preference, which onResume checks once they close. The voice path shares
 * MyApplication.suppressBackground with the lifecycle counter so that the recognizer's trip is not
 * taken as backgrounding, and isLockActive tracks whether this screen is up.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.skyfishjy.library.RippleBackground;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock.PatternLockActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The lock screen. Opened by LockScreenService (screen off), PhoneCallBroadcastReceiver (after a
 * call), FirstActivity ("is_lock_show_on_open_app") and the splash (also "isFromSplash"). It
 * unlocks by voice, the current-time keypad, the backup PIN, the pattern or the security answer.
 */
public class LockScreenAppActivity extends AppCompatActivity {

    /**
     * Request codes that keep the recognizer, the recovery screen and the audio permission apart
     * in onActivityResult and onRequestPermissionsResult.
     */
    private static final int VOICE_REQUEST = 50;
    private static final int RECOVERY_REQUEST = 60;
    private static final int AUDIO_PERMISSION_REQUEST = 1234;

    /**
     * Keypad keys by digit: keyIds[d] is the key of digit d.
     */
    private final int[] keyIds = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    private ImageView lockBackground;
    private ImageView micButton;
    private RippleBackground rippleBackground;
    private LinearLayout dateTimeLayout;
    private LinearLayout keypadLayout;
    private TextView messageText;
    private TextView timeInputText;
    private TextView forgotText;
    private Button pinButton;
    private Button patternButton;
    private Button deleteButton;
    private AppPreferences preferences;
    private boolean isLockOnOpenApp;
    /**
     * Chooses whether unlock() opens the main menu before finishing.
     */
    private boolean isFromSplash;
    /**
     * Set from the "preference" value in setupUnlockViews; only the "currentTime" mode shows the
     * keypad.
     */
    private boolean isCurrentTimeMode;
    /**
     * True while the PIN or pattern screen is open. Both end in finishAffinity, so they run in a
     * task of their own; the ISLOCKED they lower on success tells onResume that they unlocked.
     */
    private boolean unlockScreenOpen = false;
    /**
     * The ISLOCKED value from before the first PIN or pattern screen was opened; onBackPressed
     * restores it when the app-open lock is left.
     */
    private boolean lockedBeforeUnlockScreen;
    /**
     * The digits typed on the keypad so far, from zero to four characters.
     */
    private String timeInput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen_app);
        // FLAG_SHOW_WHEN_LOCKED lets the screen appear over the device keyguard; the preview does
        // not need it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!isPreview()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        preferences = AppPreferences.getInstance(this);
        // Both extras default to false, so a launch without them acts as the device lock, where
        // Back is ignored and no main menu follows.
        isLockOnOpenApp = getIntent().getBooleanExtra("is_lock_show_on_open_app", false);
        isFromSplash = getIntent().getBooleanExtra("isFromSplash", false);
        bindViews();
        showBackground();
        showDateTime();
        setupUnlockViews();
        // In preview no listener is set, so no tap can unlock, and isLockActive is left unchanged.
        if (!isPreview()) {
            MyApplication.isLockActive = true;
            setListeners();
        }
    }

    /**
     * PreviewActivity shows this screen without unlocking anything.
     */
    protected boolean isPreview() {
        return false;
    }

    private void bindViews() {
        lockBackground = findViewById(R.id.ivLockBackground);
        dateTimeLayout = findViewById(R.id.llDateTime);
        rippleBackground = findViewById(R.id.rippleEffect);
        micButton = findViewById(R.id.imgBtnRecording);
        messageText = findViewById(R.id.tvLockMessage);
        keypadLayout = findViewById(R.id.llKeypad);
        timeInputText = findViewById(R.id.tvTimeInput);
        deleteButton = findViewById(R.id.keyDelete);
        pinButton = findViewById(R.id.btnPin);
        patternButton = findViewById(R.id.btnPattern);
        forgotText = findViewById(R.id.tvForgot);
        LockUtils.setArialFont(this, messageText);
    }

    private void showBackground() {
        // The string "null" is the default used when no background has been chosen.
        String lockbg = preferences.getString("lockbg", "null");
        File background = new File(lockbg);
        // A kept path whose file no longer exists falls back to the built-in bg1.
        if (!lockbg.equals("null") && background.exists()) {
            // The gallery flow rewrites one path, so the file's time keys Glide's caches.
            Glide.with(this).load(background).signature(new ObjectKey(background.lastModified())).into(lockBackground);
        } else {
            lockBackground.setImageResource(R.drawable.bg1);
        }
    }

    /**
     * Setting_Activity keeps the date/time choice in the default preferences; until it is changed
     * the date and time show.
     */
    private void showDateTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The layout is shown when the setting was never changed, or when it was changed with
        // isShowDateTime on; for example, changed=true and show=false hides it.
        if (!prefs.getBoolean("isTimeDatePrefrenceChange", false) || prefs.getBoolean("isShowDateTime", false)) {
            dateTimeLayout.setVisibility(View.VISIBLE);
        } else {
            dateTimeLayout.setVisibility(View.GONE);
        }
    }

    private void setupUnlockViews() {
        // The comparison ignores case, so "CurrentTime" also selects keypad mode; a missing value
        // selects the PIN button.
        isCurrentTimeMode = preferences.getString("preference", "").equalsIgnoreCase("currentTime");
        if (isCurrentTimeMode) {
            keypadLayout.setVisibility(View.VISIBLE);
            pinButton.setVisibility(View.GONE);
            // The kept key picture is applied to all ten digit keys and the delete key, and the
            // first style is used when none is kept.
            int keyStyle = preferences.getInt("pin_lock_button_style", PinLockStyleActivity.KEY_STYLES[0]);
            for (int i = 0; i < keyIds.length; i++) {
                findViewById(keyIds[i]).setBackgroundResource(keyStyle);
            }
            deleteButton.setBackgroundResource(keyStyle);
        } else {
            keypadLayout.setVisibility(View.GONE);
            pinButton.setVisibility(View.VISIBLE);
        }
        // The pattern button appears only when pattern unlock has been enabled.
        if (preferences.getBoolean("is_pattern_lock_enable_voice", false)) {
            patternButton.setVisibility(View.VISIBLE);
        } else {
            patternButton.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoice();
            }
        });
        // Each listener captures its own final copy of i, so key 7 always reports 7.
        for (int i = 0; i < keyIds.length; i++) {
            final int digit = i;
            findViewById(keyIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(digit);
                }
            });
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete on an empty entry is ignored, so no substring call gets a negative end.
                if (timeInput.length() > 0) {
                    timeInput = timeInput.substring(0, timeInput.length() - 1);
                    showTimeInput();
                }
            }
        });
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockScreenAppActivity.this, SetBackupPinActivity.class);
                intent.putExtra("lock_screen", true);
                openUnlockScreen(intent);
            }
        });
        patternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockScreenAppActivity.this, PatternLockActivity.class);
                intent.putExtra("is_lock_screen", true);
                openUnlockScreen(intent);
            }
        });
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LockScreenAppActivity.this, RecoveryPasscodeActivity.class), RECOVERY_REQUEST);
            }
        });
    }

    /**
     * ISLOCKED is raised while the PIN or pattern screen is open; they lower it when they unlock.
     */
    private void openUnlockScreen(Intent intent) {
        // The value is captured only on the first opening; a second opening would otherwise read
        // the true value written below and lose the real earlier state.
        if (!unlockScreenOpen) {
            lockedBeforeUnlockScreen = preferences.getBoolean("ISLOCKED", false);
        }
        unlockScreenOpen = true;
        preferences.putBoolean("ISLOCKED", true);
        // NEW_TASK with MULTIPLE_TASK starts a fresh task each time, so the finishAffinity that
        // ends that screen leaves this one in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the unlock screen returns and ISLOCKED is false, that screen succeeded. If ISLOCKED
        // is still true, the user backed out, and unlockScreenOpen stays raised so that a later
        // success can still be detected.
        if (unlockScreenOpen && !preferences.getBoolean("ISLOCKED", false)) {
            unlockScreenOpen = false;
            unlock();
        }
    }

    private void startVoice() {
        // The runtime permission check applies only from API 23; on earlier versions the
        // permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The listening starts again from onRequestPermissionsResult once the permission is
            // granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
            return;
        }
        startListening();
    }

    /**
     * The same recognizer intent as SetVoiceLockActivity. The recognizer is another app, so the
     * trip is not counted as the app going to the background.
     */
    private void startListening() {
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Only the top result is requested, and only that result is compared in checkVoice.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            // The flag is raised before the recognizer covers this activity; otherwise this
            // activity's stop would set wasBackgrounded. It is lowered again in onActivityResult,
            // or below if the start fails.
            MyApplication.suppressBackground = true;
            startActivityForResult(recognizerIntent, VOICE_REQUEST);
            // The ripple starts only after the recognizer was found, so a failed start leaves no
            // animation running.
            rippleBackground.startRippleAnimation();
        } catch (ActivityNotFoundException e) {
            MyApplication.suppressBackground = false;
            Toast.makeText(this, getResources().getString(R.string.voice_lock_not_support_msg), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            // An empty grantResults, as happens when the request is interrupted, is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening();
            } else {
                Toast.makeText(this, getResources().getString(R.string.record_audio_necessary_permission_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VOICE_REQUEST) {
            // The flag and the animation are reset on every recognizer result, including a cancel,
            // before the phrase is looked at.
            MyApplication.suppressBackground = false;
            rippleBackground.stopRippleAnimation();
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    checkVoice(results.get(0));
                }
            }
        } else if (requestCode == RECOVERY_REQUEST && resultCode == RESULT_OK) {
            unlock();
        }
    }

    private void checkVoice(String phrase) {
        // The phrase comes from the separate "mic" preference file. When none is stored, the empty
        // default matches nothing and every attempt shows the wrong-voice message. The match
        // ignores case only, so "Open Door" equals "open door", but extra words or spaces do not
        // match.
        String micKey = getSharedPreferences("mic", MODE_PRIVATE).getString("micKey", "");
        if (!micKey.isEmpty() && micKey.equalsIgnoreCase(phrase)) {
            unlock();
        } else {
            showWrong(getResources().getString(R.string.wrong_voice_password));
        }
    }

    private void onDigit(int digit) {
        // Taps after the fourth digit are ignored, although the entry is cleared as soon as it
        // reaches four.
        if (timeInput.length() >= 4) {
            return;
        }
        timeInput = timeInput + digit;
        showTimeInput();
        if (timeInput.length() == 4) {
            // The entry is compared with the current 24-hour time, with Locale.US keeping the
            // digits ASCII; at 9:05 pm the right entry is 2105. The time is read when the fourth
            // digit lands, so a minute change while typing makes the earlier time wrong.
            String now = new SimpleDateFormat("HHmm", Locale.US).format(new Date());
            boolean right = timeInput.equals(now);
            // The entry is cleared whether it was right or wrong, so the next attempt starts
            // empty.
            timeInput = "";
            showTimeInput();
            if (right) {
                unlock();
            } else {
                showWrong(getResources().getString(R.string.wrong_password));
            }
        }
    }

    private void showTimeInput() {
        // One star is shown per typed digit, so the digits themselves are never displayed.
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < timeInput.length(); i++) {
            dots.append('*');
        }
        timeInputText.setText(dots.toString());
    }

    private void showWrong(String message) {
        messageText.setText(message);
        messageText.setTextColor(getResources().getColor(R.color.red_color));
        // Vibration defaults to on when the preference is missing; it lasts 300 ms.
        if (preferences.getBoolean("is_vibrate_enable", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
    }

    /**
     * Every way of unlocking ends here: the lock sound, ISLOCKED and isLockActive lowered, and the
     * lock gone. From the splash the main menu follows; otherwise the app stays where it was.
     */
    private void unlock() {
        // Sound defaults to on. ISLOCKED is lowered here as well, so an earlier raise by
        // openUnlockScreen is cleared on every unlock path.
        if (preferences.getBoolean("is_lock_sound_enable", true)) {
            playUnlockSound();
        }
        preferences.putBoolean("ISLOCKED", false);
        MyApplication.isLockActive = false;
        // After the splash the main menu opens; otherwise finish() returns to whatever was beneath
        // the lock.
        if (isFromSplash) {
            startActivity(new Intent(LockScreenAppActivity.this, T_T_Main2_Activity.class));
        }
        finish();
    }

    private void playUnlockSound() {
        try {
            // A system-stream tone at volume 80 of 100 plays for 150 ms. The generator is released
            // after 300 ms, after the tone ends. Creating a ToneGenerator can throw a
            // RuntimeException, which is only logged so that the unlock still goes ahead.
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, 300L);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back does nothing on the device lock. On the app-open lock it leaves the app.
     */
    @Override
    public void onBackPressed() {
        // On the device lock nothing happens, so Back cannot dismiss it.
        if (isLockOnOpenApp) {
            if (unlockScreenOpen) {
                // The PIN or pattern screen raised ISLOCKED and will not lower it now, so the
                // value from before it opened is put back.
                preferences.putBoolean("ISLOCKED", lockedBeforeUnlockScreen);
            }
            MyApplication.isLockActive = false;
            // finishAffinity closes every activity of this task, which leaves the app.
            finishAffinity();
        }
    }
}
