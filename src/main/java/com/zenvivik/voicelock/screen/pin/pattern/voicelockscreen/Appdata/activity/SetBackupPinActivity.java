/*
 * Runs a four-digit backup PIN keypad in two modes. In one it unlocks from the lock screen with
 * the stored code; in the other it creates that code, first checking the old one when changing it.
 * onCreate reads the "lock_screen" extra and binds views from either the activity layout or a
 * second inflated copy, which showOverlay adds as its own window. setupState then sizes and lays
 * out a 12-key grid whose keys carry their index 1 to 12 as a tag. KeyClickListener edits
 * currentInput, mirrors it into pinInput (whose PinTextWatcher colours four hint views) and calls
 * submitPin. submitPin either checks the entry against AppPreferences "backup_code" or runs the
 * enter-twice flow that saves it; five wrong unlock tries disable the keys until LockoutTimer
 * calls onTimeout.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.LockoutTimer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the LockoutTimer listener so the countdown started in submitPin can report its end
 * through onTimeout.
 */
public class SetBackupPinActivity extends AppCompatActivity implements LockoutTimer.PatternTimerListener {
    private ImageView backImage;
    /**
     * Stored code from AppPreferences "backup_code"; the literal string "null" is the default
     * passed to getString and is what setupState tests for when no code is stored.
     */
    private String backupCode;
    /**
     * From the "is_change_backup_pin" extra; when true, the old code must pass verifyPassword
     * before a new one can be entered.
     */
    private boolean changingBackupPin;
    private RelativeLayout centerLayout;
    /**
     * Counts wrong unlock tries in password mode and goes back to 0 on reaching 5.
     */
    private int failedAttempts = 0;
    /**
     * First of the two matching entries when creating a code; while null or empty, the next submit
     * records a first entry, and a mismatch resets it to empty.
     */
    private String firstEntry;
    private TextView hint1;
    private TextView hint2;
    private TextView hint3;
    private TextView hint4;
    private ArrayList<TextView> hintViews;
    /**
     * Turns true once verifyPassword accepts the old code, which moves submitPin on to the
     * enter-twice flow.
     */
    private boolean isVerifingPreviousPin = false;
    /**
     * Background per key, indexed by tag minus 1; only Button keys read it, since tags 10 and 12
     * are built as LinearLayouts.
     */
    private final int[] keyBackgrounds = {R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector, R.drawable.btn_setbackupcode_selector};
    private RelativeLayout keyContainer;
    /**
     * Labels indexed by tag minus 1; setupState overwrites index 9 and 11 (tags 10 and 12) before
     * layoutKeys reads them, giving Back/Clear in password mode and Clear/Next otherwise.
     */
    private final String[] keyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Back", "0", "Clear"};
    /**
     * Pixel gap placed before each column and each row, chosen per dpi_indicator in setupState.
     */
    private int keySpacing;
    private Typeface keyTypeface;
    private boolean lockScreen;
    private LockoutTimer lockoutTimer;
    private int buttonHeight;
    private int buttonWidth;
    /**
     * Tag for the next key addKeyButton builds; setupState resets it to 1 and the 12 layoutKeys
     * calls raise it to 13.
     */
    private int keyIndex;
    /**
     * Digits typed so far; the digit keys let it reach five characters, but the Next key submits
     * only four.
     */
    private String currentInput;
    private TextView displayText;
    private TextView appNameView;
    private EditText pinInput;
    private LinearLayout passwordHintLayout;
    /**
     * True when unlocking with the stored code rather than creating one; set in setupState.
     */
    private boolean passwordMode;
    private Toolbar toolbar;
    private RelativeLayout overlayContainer;
    /**
     * Second inflated copy of the activity layout, shown inside overlayContainer in lock-screen
     * mode, where bindViews reads its views from it.
     */
    private View overlayView;
    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;

    @Override
    public void onTimeout() {
        // Called by LockoutTimer when the lockout ends; undoes the red message and the disableKeys
        // call made in submitPin.
        this.displayText.setTextColor(getResources().getColor(R.color.black));
        this.displayText.setText(getResources().getString(R.string.enter_password));
        enableKeys();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since a window feature cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setbackuppin_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Inflated with the application context so it can live in a window of its own; only used
        // when lockScreen is true.
        overlayView = View.inflate(getApplicationContext(), R.layout.setbackuppin_activity, null);
        overlayContainer = new RelativeLayout(this);
        // Read before bindViews, which uses it to choose between the two view trees.
        lockScreen = getIntent().getBooleanExtra("lock_screen", false);
        // Views must be bound before setupState and setListeners use them.
        bindViews();
        setupState();
        setListeners();
        showOverlay();
    }

    private void setupOverlay() {
        // TYPE_APPLICATION_OVERLAY takes the place of TYPE_PHONE for app overlay windows from API
        // 26.
        if (Build.VERSION.SDK_INT < 26) {
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        // Plain assignment, so this replaces the flags given to either constructor above and
        // leaves only FLAG_TRANSLUCENT_STATUS.
        overlayParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        overlayContainer.setLayoutParams(overlayParams);
    }

    // Shows the keypad as a system overlay when opened from the lock screen.
    private void showOverlay() {
        if (lockScreen) {
            setupOverlay();
            // The layout is wrapped in a RelativeLayout carrying overlayParams; that container is
            // what windowManager adds and removeOverlay later removes.
            overlayContainer.addView(overlayView);
            windowManager.addView(overlayContainer, overlayParams);
        }
    }

    private void removeOverlay() {
        // Nulling overlayContainer makes repeat calls do nothing, so a back press, a key or
        // unlockAndExit can remove the overlay and onDestroy will not remove it twice.
        if (lockScreen && overlayContainer != null && windowManager != null) {
            windowManager.removeView(overlayContainer);
            overlayContainer = null;
        }
    }

    public void onBackPressed() {
        if (lockScreen) {
            removeOverlay();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isTopActivity() {
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
        // Looks only at the first task returned; unlockAndExit and the Back key act only when this
        // class is its top activity.
        if (task.get(0).numActivities >= 1 && task.get(0).topActivity.getClassName().equals(getClass().getName())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the key for the current keyIndex at the given margins inside keyContainer, then
     * advances keyIndex, so calls must come in tag order 1 to 12.
     */
    private void addKeyButton(int leftMargin, int topMargin, String label) {
        Button btn;
        LinearLayout linearLayout;
        ImageView cancelImage;
        TextView txt;
        // Tags 10 and 12 become a LinearLayout holding a 50x50 px icon and a small label instead
        // of a Button, so code that touches them must cast to LinearLayout.
        if (this.keyIndex == 10 || this.keyIndex == 12) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.buttonWidth, this.buttonHeight);
            linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setLayoutParams(params);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            cancelImage = new ImageView(this);
            ViewGroup.LayoutParams paramsImg = new ViewGroup.LayoutParams(50, 50);
            cancelImage.setLayoutParams(paramsImg);
            txt = new TextView(this);
            RelativeLayout.LayoutParams paramTxt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            txt.setLayoutParams(paramTxt);
            txt.setText(this.keyLabels[this.keyIndex - 1]);
            txt.setTextColor(Color.BLACK);
            txt.setTypeface(this.keyTypeface);
            txt.setBackgroundColor(Color.TRANSPARENT);
            txt.setTextSize(16.0f);
            // Tag 10 puts its icon before the text and tag 12 after it, so for tag 12 child 0 is
            // the TextView that KeyClickListener relabels.
            if (this.keyIndex == 10) {
                cancelImage.setImageResource(R.drawable.ic_clear_pattern);
                linearLayout.addView(cancelImage);
                linearLayout.addView(txt);
            } else {
                cancelImage.setImageResource(R.drawable.ic_next);
                linearLayout.addView(txt);
                linearLayout.addView(cancelImage);
            }
            // The tag is the key's identity; KeyClickListener switches on it.
            linearLayout.setTag(this.keyIndex);
            linearLayout.setOnClickListener(new KeyClickListener());
            this.keyContainer.addView(linearLayout);
        } else {
            btn = new Button(this);
            btn.setTag(this.keyIndex);
            btn.setText(this.keyLabels[this.keyIndex - 1]);
            btn.setTextColor(Color.BLACK);
            btn.setTypeface(this.keyTypeface);
            btn.setOnClickListener(new KeyClickListener());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.buttonWidth, this.buttonHeight);
            btn.setBackgroundResource(this.keyBackgrounds[this.keyIndex - 1]);
            btn.setTextSize(24.0f);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            btn.setLayoutParams(params);
            this.keyContainer.addView(btn);
        }
        this.keyIndex++;
    }

    private void bindViews() {
        if (this.lockScreen) {
            // In lock-screen mode the lookups go to overlayView, because that copy is the one
            // added as a window.
            this.keyContainer = this.overlayView.findViewById(R.id.keyContainer);
            this.pinInput = this.overlayView.findViewById(R.id.editPwd);
            this.displayText = this.overlayView.findViewById(R.id.txtDisplay);
            this.appNameView = this.overlayView.findViewById(R.id.appNameDisplay);
            this.passwordHintLayout = this.overlayView.findViewById(R.id.linPasswordHint);
            this.hint1 = this.overlayView.findViewById(R.id.hint_1);
            this.hint2 = this.overlayView.findViewById(R.id.hint_2);
            this.hint3 = this.overlayView.findViewById(R.id.hint_3);
            this.hint4 = this.overlayView.findViewById(R.id.hint_4);
            this.toolbar = this.overlayView.findViewById(R.id.llHeader);
            this.backImage = this.overlayView.findViewById(R.id.ivBack);
            this.centerLayout = this.overlayView.findViewById(R.id.rlCenter);
            return;
        }
        this.keyContainer = findViewById(R.id.keyContainer);
        this.pinInput = findViewById(R.id.editPwd);
        this.displayText = findViewById(R.id.txtDisplay);
        this.appNameView = findViewById(R.id.appNameDisplay);
        this.passwordHintLayout = findViewById(R.id.linPasswordHint);
        this.hint1 = findViewById(R.id.hint_1);
        this.hint2 = findViewById(R.id.hint_2);
        this.hint3 = findViewById(R.id.hint_3);
        this.hint4 = findViewById(R.id.hint_4);
        this.toolbar = findViewById(R.id.llHeader);
        this.backImage = findViewById(R.id.ivBack);
        this.centerLayout = findViewById(R.id.rlCenter);
    }

    private void setListeners() {
        this.pinInput.addTextChangedListener(new PinTextWatcher());
        this.backImage.setOnClickListener(new BackClickListener());
    }

    class PinTextWatcher implements TextWatcher {
        PinTextWatcher() {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Lengths 1 to 4 light that many hints, while an empty field or a fifth digit gives 0
            // and greys all four; for "12", hints 1 and 2 turn black.
            int pinLength = 0;
            if (SetBackupPinActivity.this.pinInput.getText().toString().length() <= 4 && !SetBackupPinActivity.this.pinInput.getText().toString().isEmpty()) {
                pinLength = SetBackupPinActivity.this.pinInput.getText().toString().length();
            }
            SetBackupPinActivity.this.updateHintColors(pinLength);
        }
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        public void onClick(View view) {
            // In lock-screen mode, the overlay is removed at once, before finishing, rather than
            // when onDestroy runs.
            if (SetBackupPinActivity.this.lockScreen) {
                removeOverlay();
                finish();
            } else {
                onBackPressed();
            }
        }
    }

    private void setupState() {
        // The toolbar has to be bound before this; the title then depends on the mode.
        setSupportActionBar(this.toolbar);
        if (this.lockScreen) {
            getSupportActionBar().setTitle(getResources().getString(R.string.enter_pin));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.btn_setbackup_code));
        }
        // The timer writes its countdown into displayText and reports back through onTimeout.
        this.lockoutTimer = new LockoutTimer(this, this.displayText, this);
        this.changingBackupPin = getIntent().getBooleanExtra("is_change_backup_pin", false);
        this.hintViews = new ArrayList<>();
        this.hintViews.add(this.hint1);
        this.hintViews.add(this.hint2);
        this.hintViews.add(this.hint3);
        this.hintViews.add(this.hint4);
        this.keyTypeface = Typeface.createFromAsset(getAssets(), "arial.ttf");
        LockUtils.setupMessageView(this, this.displayText);
        this.appNameView.setVisibility(View.GONE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth;
        this.keySpacing = 0;
        // A resource string, so its value depends on which resource qualifier folder matches the
        // device.
        String dpiIndex = getResources().getString(R.string.dpi_indicator);
        this.backupCode = AppPreferences.getInstance(this).getString("backup_code", "null");
        // Same test as lockScreen: the extra must be present and true.
        boolean fullScreen = getIntent().hasExtra("lock_screen") && getIntent().getBooleanExtra("lock_screen", false);

        // Each branch sizes keys from the screen width; for a 1080 px wide screen and "2",
        // buttonWidth is 1080 / 4 = 270 and keySpacing 3. Any value not listed leaves buttonWidth,
        // buttonHeight and keySpacing at 0.
        if (dpiIndex.equals("1")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 3;
            this.buttonWidth = (int) (screenWidth / 4.7f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        } else if (dpiIndex.equals("2")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 3;
            this.buttonWidth = (int) (screenWidth / 4.0f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        } else if (dpiIndex.equals("3")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 25;
            this.buttonWidth = (int) (screenWidth / 5.0f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        } else if (dpiIndex.equals("4") || dpiIndex.equals("5")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 4;
            this.buttonWidth = (int) (screenWidth / 3.5f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        } else if (dpiIndex.equals("6")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 3;
            this.buttonWidth = (int) (screenWidth / 4.0f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        } else if (dpiIndex.equals("7")) {
            screenWidth = metrics.widthPixels;
            this.keySpacing = 2;
            this.buttonWidth = (int) (screenWidth / 4.1f);
            this.buttonHeight = (int) computeKeyHeight(this.buttonWidth);
        }

        // Password mode is used only when a backup code is stored and the screen was opened with
        // "lock_screen".
        if (!this.backupCode.equals("null") && fullScreen) {
            this.displayText.setText(getString(R.string.enter_password));
            this.passwordMode = true;
            this.keyLabels[9] = "Back";
            this.keyLabels[11] = "Clear";
        } else if (!this.changingBackupPin && isVerifingPreviousPin) {
            this.displayText.setText(getString(R.string.enter_old_pin));
            this.passwordMode = false;
            this.keyLabels[9] = "Clear";
            this.keyLabels[11] = "Next";
        } else {
            // submitPin sets IS_DEFAULT_PIN_CHANGE when it saves a code, so later visits prompt
            // for the old PIN instead of a new one.
            if (AppPreferences.getInstance(this).getBoolean("IS_DEFAULT_PIN_CHANGE", false)) {
                this.displayText.setText(getString(R.string.enter_old_pin));
            } else {
                this.displayText.setText(getString(R.string.create_password_4_8));
            }
            this.passwordMode = false;
            this.keyLabels[9] = "Clear";
            this.keyLabels[11] = "Next";
        }
        // Labels are final by now, and keyIndex restarts at 1 so each key's tag matches its
        // keyLabels position.
        this.currentInput = "";
        this.keyIndex = 1;
        layoutKeys();
        this.displayText.setTextColor(getResources().getColor(R.color.black));
        // Runs after layoutKeys so the key views exist for enableKeys to walk.
        enableKeys();
    }

    /**
     * Scales buttonWidth by the height-to-width ratio of btn_backupcode_unpress;
     * inJustDecodeBounds reads only the image size without building a bitmap. For a 200x150 image
     * and width 270 the result is 150 / 200 * 270 = 202.5, which callers cast to 202.
     */
    private float computeKeyHeight(int buttonWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.btn_backupcode_unpress, options);
        return (((float) options.outHeight) / ((float) options.outWidth)) * ((float) buttonWidth);
    }

    /**
     * Checks the old code while changing it, ignoring case. Either way the entry and hints are
     * cleared; on a match isVerifingPreviousPin turns true so the next submitPin starts the
     * enter-twice flow, on a miss it stays false and the next submit verifies again.
     */
    private void verifyPassword() {
        if (this.currentInput.equalsIgnoreCase(this.backupCode)) {
            this.currentInput = "";
            this.pinInput.setText("");
            this.displayText.setText(getString(R.string.enter_pin));
            this.displayText.setTextColor(getResources().getColor(R.color.black));
            updateHintColors(0);
            this.isVerifingPreviousPin = true;
            return;
        }
        this.currentInput = "";
        this.pinInput.setText("");
        this.displayText.setText(getString(R.string.wrong_password));
        this.displayText.setTextColor(getResources().getColor(R.color.red_color));
        updateHintColors(0);
    }

    /**
     * Colours the first currentPinLength hints black and the rest grey; 0 greys all four, 4 or
     * more lights all four.
     */
    private void updateHintColors(int currentPinLength) {
        for (int i = 1; i <= 4; i++) {
            TextView view = this.hintViews.get(i - 1);
            if (i <= currentPinLength) {
                view.setTextColor(getResources().getColor(R.color.black));
            } else {
                view.setTextColor(getResources().getColor(R.color.unselected_pattern_color));
            }
        }
    }

    /**
     * Places the 12 keys in a 4-row, 3-column grid with one keySpacing before each column and row.
     * With width 270 and spacing 3, the columns start at 3, 276 and 549 px. Rows hold tags 1-3,
     * 4-6, 7-9, then 10, 11 (digit 0) and 12.
     */
    private void layoutKeys() {
        int row = 0;
        while (row < 4) {
            int col = 0;
            while (col < 3) {
                addKeyButton((this.buttonWidth * col) + ((col + 1) * this.keySpacing), (row * this.buttonHeight) + ((row + 1) * this.keySpacing), row + "," + col);
                col++;
            }
            row++;
        }
    }

    /**
     * When this activity is on top, zeroes the LockUtils timing fields, stores ISLOCKED as false
     * and finishes this activity with those below it of the same affinity; removeOverlay runs in
     * both cases.
     */
    private void unlockAndExit() {
        if (isTopActivity()) {
            LockUtils.lastCheckTime = 0;
            LockUtils.lastUpdateTime = 0;
            AppPreferences.getInstance(this).putBoolean("ISLOCKED", false);
            finishAffinity();
        }
        removeOverlay();
    }

    /**
     * Acts on currentInput and returns true when it was accepted, recorded as a first entry or
     * saved; KeyClickListener uses false to set the tag 12 label back to "Next".
     */
    private boolean submitPin() {
        // Password mode checks the entry against the stored code. After every 5 wrong tries, the
        // keys are disabled for 30 s and LockUtils.lastCheckTime is set to match the timer.
        if (this.passwordMode) {
            if (this.backupCode.equals(this.currentInput)) {
                // Returns true even when unlockAndExit only removes the overlay because this
                // activity is not on top.
                unlockAndExit();
                return true;
            }
            this.currentInput = "";
            this.pinInput.setText("");
            this.displayText.setText(getString(R.string.wrong_password));
            this.displayText.setTextColor(getResources().getColor(R.color.red_color));
            this.failedAttempts++;
            this.displayText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
            if (this.failedAttempts == 5) {
                this.failedAttempts = 0;
                disableKeys();
                LockUtils.lastCheckTime = System.currentTimeMillis() + 30000;
                this.lockoutTimer.startCountdown(30000L);
            }
        } else if (this.changingBackupPin && !this.isVerifingPreviousPin) {
            verifyPassword();
        } else if (TextUtils.isEmpty(this.firstEntry)) {
            this.firstEntry = this.currentInput;
            this.currentInput = "";
            this.pinInput.setText("");
            this.displayText.setText(getString(R.string.re_enter_password));
            return true;
        } else if (this.firstEntry.equals(this.currentInput)) {
            AppPreferences.getInstance(this).putString("backup_code", this.currentInput);
            this.displayText.setTextColor(getResources().getColor(R.color.black));
            Toast.makeText(this, getString(this.changingBackupPin ? R.string.pin_change_success : R.string.password_saved), Toast.LENGTH_SHORT).show();
            AppPreferences.getInstance(this).putBoolean("IS_DEFAULT_PIN_CHANGE", true);
            AppPreferences.getInstance(this).putString("preference", "pin");
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            Toast.makeText(this, getString(R.string.incorrect), Toast.LENGTH_SHORT).show();
            // A mismatch clears firstEntry, so the next submit starts over with a first entry.
            this.firstEntry = "";
            this.currentInput = "";
            this.pinInput.setText("");
            this.displayText.setText(getString(R.string.create_password_4_8));
        }
        return false;
    }

    /**
     * Child i holds the key tagged i + 1, because layoutKeys adds them in tag order; children 9
     * and 11 are the LinearLayout keys and the rest Buttons, so the casts rely on that order.
     */
    private void disableKeys() {
        for (int i = 0; i < this.keyContainer.getChildCount() - 1; i++) {
            if (i == 9 || i == 11) {
                LinearLayout keyButton = (LinearLayout) this.keyContainer.getChildAt(i);
                keyButton.setClickable(false);
                keyButton.setFocusable(false);
            } else {
                Button keyButton2 = (Button) this.keyContainer.getChildAt(i);
                keyButton2.setClickable(false);
                keyButton2.setFocusable(false);
            }
        }
    }

    /**
     * Counterpart of disableKeys; runs after layoutKeys in setupState and again when the lockout
     * ends.
     */
    private void enableKeys() {
        for (int i = 0; i < this.keyContainer.getChildCount() - 1; i++) {
            if (i == 9 || i == 11) {
                LinearLayout keyButton = (LinearLayout) this.keyContainer.getChildAt(i);
                keyButton.setClickable(true);
                keyButton.setFocusable(true);
            } else {
                Button keyButton2 = (Button) this.keyContainer.getChildAt(i);
                keyButton2.setClickable(true);
                keyButton2.setFocusable(true);
            }
        }
    }

    public void onPause() {
        super.onPause();
        Log.d("CallReceive", "onPause: ");
    }

    public void onResume() {
        super.onResume();
        // Drops any digits typed before the activity was paused.
        this.currentInput = "";
    }

    @Override
    protected void onDestroy() {
        // However the screen ends (a saved code, the system, a recreation), its overlay goes with it.
        removeOverlay();
        super.onDestroy();
    }

    public class KeyClickListener implements View.OnClickListener {
        KeyClickListener() {
        }

        public void onClick(View view) {
            // Tags are the 1-12 key indexes set in addKeyButton.
            int keyTag = Integer.parseInt(view.getTag().toString());
            Log.e("=====", "onClick");
            switch (keyTag) {
                // Tag 10 is Back in password mode and a one-digit delete otherwise.
                case 10:
                    if (SetBackupPinActivity.this.passwordMode) {
                        // Back acts only when this activity is on top; otherwise the click falls
                        // through to the refresh below.
                        if (SetBackupPinActivity.this.isTopActivity()) {
                            removeOverlay();
                            finish();
                            LockUtils.backupPinClosed = true;
                            break;
                        }
                    } else if (SetBackupPinActivity.this.currentInput.length() > 0) {
                        SetBackupPinActivity.this.currentInput = SetBackupPinActivity.this.currentInput.substring(0, SetBackupPinActivity.this.currentInput.length() - 1);
                        break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    // Appends while the entry has at most four digits, so five can be typed; tag
                    // 11 is the 0 key, so it appends "0" rather than its tag. A further press only
                    // flashes the hint row and returns without refreshing pinInput.
                    if (SetBackupPinActivity.this.currentInput.length() <= 4) {
                        if (keyTag == 11) {
                            SetBackupPinActivity.this.currentInput = SetBackupPinActivity.this.currentInput + "0";
                            break;
                        } else {
                            SetBackupPinActivity.this.currentInput = SetBackupPinActivity.this.currentInput + keyTag;
                            break;
                        }
                    }
                    SetBackupPinActivity.this.passwordHintLayout.startAnimation(AnimationUtils.loadAnimation(SetBackupPinActivity.this.getApplicationContext(), android.R.anim.fade_in));
                    return;
                // Tag 12 deletes the last digit in password mode and acts as Next otherwise.
                case 12:
                    LinearLayout linearLayout = (LinearLayout) view;
                    TextView textView = (TextView) linearLayout.getChildAt(0);
                    if (SetBackupPinActivity.this.passwordMode) {
                        if (SetBackupPinActivity.this.currentInput.length() > 0) {
                            SetBackupPinActivity.this.currentInput = SetBackupPinActivity.this.currentInput.substring(0, SetBackupPinActivity.this.currentInput.length() - 1);
                            break;
                        }
                    } else if (SetBackupPinActivity.this.currentInput.length() > 3) {
                        textView.setText("Ok");
                        if (SetBackupPinActivity.this.currentInput.length() <= 4) {
                            if (!SetBackupPinActivity.this.submitPin()) {
                                textView.setText("Next");
                            }
                            break;
                        }
                        SetBackupPinActivity.this.passwordHintLayout.startAnimation(AnimationUtils.loadAnimation(SetBackupPinActivity.this.getApplicationContext(), android.R.anim.fade_in));
                        return;
                    } else {
                        SetBackupPinActivity.this.currentInput = "";
                        SetBackupPinActivity.this.pinInput.setText(SetBackupPinActivity.this.currentInput);
                        if (!SetBackupPinActivity.this.passwordMode) {
                            SetBackupPinActivity.this.displayText.setText(SetBackupPinActivity.this.getString(R.string.create_password_4_8));
                            Toast.makeText(SetBackupPinActivity.this, SetBackupPinActivity.this.getString(R.string.incorrect), Toast.LENGTH_SHORT).show();
                            textView.setText("Next");
                            break;
                        }
                        break;
                    }
                    break;
            }
            // Each path that breaks out of the switch refreshes pinInput, which fires
            // PinTextWatcher to update the hints.
            SetBackupPinActivity.this.pinInput.setText(SetBackupPinActivity.this.currentInput);
            // In password mode no confirm key is needed: the entry is checked as soon as it is as
            // long as the stored code, so with a four-digit code the fourth digit submits. A wrong
            // entry is cleared first, so this does not fire again.
            if (SetBackupPinActivity.this.passwordMode && SetBackupPinActivity.this.backupCode.length() == SetBackupPinActivity.this.currentInput.length()) {
                SetBackupPinActivity.this.submitPin();
            }
        }
    }
}
