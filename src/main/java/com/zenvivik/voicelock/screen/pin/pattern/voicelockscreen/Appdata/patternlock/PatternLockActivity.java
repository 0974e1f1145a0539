/*
 * Pattern screen with two roles chosen by the "is_lock_screen" extra: unlocking, where a drawn
 * pattern is checked against the stored backup code, and setting or changing that code. In lock
 * mode a second copy of the layout is inflated and added to the WindowManager as a full-screen
 * overlay, and every view is taken from that copy; otherwise views come from the activity's own
 * content. The listener passes each finished drawing to onPatternComplete, which checks it at once
 * in lock mode or stores it in firstPattern for the Next button, whose taps step through
 * old-pattern verification, confirmation and saving. Five wrong unlock attempts start a 30 second
 * lockout through LockoutTimer, and the deadline is kept in LockUtils.lastCheckTime so a new
 * instance resumes the countdown.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock;

import android.app.ActivityManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.LockoutTimer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.List;

public class PatternLockActivity extends AppCompatActivity implements View.OnClickListener, LockoutTimer.PatternTimerListener {
    
    private AppPreferences preferences;
    private LockoutTimer lockoutTimer;
    private Toolbar toolbar;
    private ImageView backButton;
    private TextView messageText;
    private LinearLayout optionLayout, clearPatternLayout, nextLayout;
    private PatternLockView patternLockView;
    private TextView nextText, clearPatternText, hintText;
    /**
     * Set only in lock mode by createOverlayParams and left null otherwise; removeOverlay checks
     * windowManager before using it.
     */
    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;
    private RelativeLayout overlayLayout;
    /**
     * Separate inflated copy of the same layout; in lock mode this copy, not the activity content,
     * is what the user sees and touches.
     */
    private View overlayView;

    /**
     * backupVerified becomes true once the old pattern matches in change mode; from then on Next
     * taps go to confirmNewPattern instead of verifyOldPattern.
     */
    private boolean isChangeMode, backupVerified;
    /**
     * Last drawn pattern as a string: in change mode before verification it is the candidate old
     * pattern, afterwards the new pattern awaiting confirmation. It starts empty so the Next
     * button can tell that nothing has been drawn yet.
     */
    private String firstPattern;
    private boolean isConfirmStep, isLockScreen;
    /**
     * Constant true; "!enabled" stands wherever false is meant, for example to disable pattern
     * input.
     */
    private final boolean enabled = true;

    /**
     * Counts wrong unlock patterns for this instance only; unlike the lockout deadline it restarts
     * at zero with each new activity.
     */
    private int wrongAttempts = 0;

    /**
     * Only completion matters; start, progress and clear events are ignored.
     */
    PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> list) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> list) {
            onPatternComplete(list);
        }

        @Override
        public void onCleared() {
        }
    };

    public PatternLockActivity() {
        isConfirmStep = false;
        firstPattern = "";
        backupVerified = false;
        isLockScreen = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pattern_lock);
        overlayView = View.inflate(getApplicationContext(), R.layout.activity_pattern_lock, null);
        overlayLayout = new RelativeLayout(this);
        isLockScreen = getIntent().getBooleanExtra("is_lock_screen", false);
        // Order matters. isLockScreen must be read before initViews, which picks the view source
        // by it. setupLockMode uses those views. addOverlay needs the params and windowManager
        // that createOverlayParams sets.
        initViews();
        createOverlayParams();
        setupLockMode();
        addOverlay();
        setupListeners();
    }

    private void addOverlay() {
        if (isLockScreen) {
            overlayLayout.addView(overlayView);
            windowManager.addView(overlayLayout, overlayParams);
        }
    }

    /**
     * Nulling overlayLayout makes a second call, such as a back press followed by onDestroy, skip
     * removeView for a view that is no longer attached.
     */
    private void removeOverlay() {
        if (isLockScreen && overlayLayout != null && windowManager != null) {
            windowManager.removeView(overlayLayout);
            overlayLayout = null;
        }
    }

    private void createOverlayParams() {
        if (isLockScreen) {
            // Below API 26 the overlay uses TYPE_PHONE; from API 26 on it uses
            // TYPE_APPLICATION_OVERLAY, the overlay window type apps may add.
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
            // This assignment replaces, rather than adds to, the flags passed to the constructor,
            // so the window carries only FLAG_TRANSLUCENT_STATUS.
            overlayParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            overlayLayout.setLayoutParams(overlayParams);
        }
    }

    private void initViews() {
        if (isLockScreen) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setTitle(getResources().getString(R.string.draw_pattern));
        }
        if (isLockScreen) {
            messageText = overlayView.findViewById(R.id.txtDisplay);
            patternLockView = overlayView.findViewById(R.id.patternLockView);
            clearPatternLayout = overlayView.findViewById(R.id.linClearPattern);
            nextLayout = overlayView.findViewById(R.id.linNext);
            nextText = overlayView.findViewById(R.id.tvNextPattern);
            clearPatternText = overlayView.findViewById(R.id.tvClearPattern);
            optionLayout = overlayView.findViewById(R.id.linearPatternOption);
            toolbar = overlayView.findViewById(R.id.toolbar);
            backButton = overlayView.findViewById(R.id.ivBackPattern);
        } else {
            messageText = findViewById(R.id.txtDisplay);
            patternLockView = findViewById(R.id.patternLockView);
            clearPatternLayout = findViewById(R.id.linClearPattern);
            nextLayout = findViewById(R.id.linNext);
            nextText = findViewById(R.id.tvNextPattern);
            clearPatternText = findViewById(R.id.tvClearPattern);
            optionLayout = findViewById(R.id.linearPatternOption);
            toolbar = findViewById(R.id.toolbar);
            backButton = findViewById(R.id.ivBackPattern);
        }
    }

    private void setupLockMode() {
        // In lock mode this swaps the action bar set in initViews for the overlay copy's toolbar.
        setSupportActionBar(toolbar);
        preferences = AppPreferences.getInstance(this);
        isChangeMode = getIntent().getBooleanExtra("is_change_pattern_lock", false);
        patternLockView.setTactileFeedbackEnabled(enabled);

        if (isLockScreen) {
            getSupportActionBar().setTitle(getResources().getString(R.string.draw_pattern));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.btn_setbackup_pattern));
        }

        LockUtils.setArialFont(this, messageText);
        LockUtils.setArialFontById(this, R.id.tvClearPattern);
        LockUtils.setArialFontById(this, R.id.tvNextPattern);
        lockoutTimer = new LockoutTimer(this, messageText, this);

        // lastCheckTime is an absolute deadline in milliseconds. While it is still ahead, input
        // stays disabled and the countdown resumes with the remainder; for example, a deadline
        // 12000 ms away restarts the timer at 12000 ms.
        if (LockUtils.lastCheckTime > System.currentTimeMillis()) {
            messageText.setTextColor(getResources().getColor(R.color.red_color));
            patternLockView.setInputEnabled(!enabled);
            lockoutTimer.startCountdown(LockUtils.lastCheckTime - System.currentTimeMillis());
        } else {
            messageText.setTextColor(getResources().getColor(R.color.black));
            patternLockView.setInputEnabled(enabled);
        }

        if (isLockScreen) {
            optionLayout.setVisibility(View.GONE);
            messageText.setText(getResources().getString(R.string.enter_pattern));
        } else {
            // backupVerified is still false on creation, so change mode opens with the old-pattern
            // prompt and first-time setup opens with the new-pattern prompt.
            if (isChangeMode && !backupVerified) {
                optionLayout.setVisibility(View.VISIBLE);
                messageText.setText(getResources().getString(R.string.enter_old_pattern));
            } else {
                optionLayout.setVisibility(View.VISIBLE);
                messageText.setText(getResources().getString(R.string.create_new_pattern_pattern));
            }
        }
    }

    private void setupListeners() {
        nextLayout.setOnClickListener(this);
        clearPatternLayout.setOnClickListener(this);
        patternLockView.addPatternLockListener(patternListener);
        backButton.setOnClickListener(this);
    }

    /**
     * Acts only when this activity is on top of the front task. It then zeroes the shared
     * LockUtils timestamps, stores ISLOCKED as false and closes this task's activities with
     * finishAffinity; if the check fails, nothing changes.
     */
    private void resetLock() {
        if (isAppInForeground()) {
            LockUtils.lastUpdateTime = 0L;
            LockUtils.lastCheckTime = 0;
            preferences.putBoolean("ISLOCKED", !enabled);
            finishAffinity();
        }
    }

    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Fetches up to 10 running tasks but judges only the first: true when it holds at least
        // one activity and its top activity is this class.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        return tasks.get(0).numActivities >= 1
                && tasks.get(0).topActivity.getClassName().equals(getClass().getName());
    }

    private void onPatternComplete(List<PatternLockView.Dot> dots) {
        String patternInput = PatternLockUtils.patternToString(patternLockView, dots);
        // Lock mode checks each completed pattern at once; the other modes only store it, and it
        // is acted on when Next is tapped.
        if (isLockScreen) {
            checkBackupPattern(patternInput);
        } else if (!isChangeMode || backupVerified) {
            if (isConfirmStep) {
                // the confirm step reads the pattern from the view itself
            } else {
                firstPattern = patternInput;
            }
        } else {
            // Change mode before verification: this drawing is the candidate old pattern that
            // verifyOldPattern compares.
            firstPattern = patternInput;
        }
    }

    private void checkBackupPattern(String input) {
        if (preferences.getString("key_pattern_backup_code_voice", "").equals(input)) {
            // A match removes the overlay whether or not resetLock then finds the app in front and
            // closes the task.
            clearInput();
            removeOverlay();
            resetLock();
            messageText.setTextColor(getResources().getColor(R.color.black));
        } else {
            wrongAttempts++;
            // Every fifth wrong pattern starts the 30 s lockout, and the count starts again.
            if (wrongAttempts == 5) {
                wrongAttempts = 0;
                lockoutTimer.startCountdown(30000L);
                patternLockView.setInputEnabled(!enabled);
                // The deadline goes into the shared LockUtils field so a new instance's
                // setupLockMode resumes the remaining time; a fifth miss at time t blocks input
                // until t + 30000 ms.
                LockUtils.lastCheckTime = System.currentTimeMillis() + 30000L;
            }
            patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            messageText.setText(getResources().getString(R.string.wrong_pattern));
            messageText.setTextColor(getResources().getColor(R.color.red_color));
            messageText.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            // The wrong-pattern marking stays visible for 300 ms before the grid clears; the
            // handler posts to the current thread's looper, the UI thread that delivered the
            // pattern.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearInput();
                }
            }, 300L);
        }
    }

    private void verifyOldPattern() {
        // The grid is cleared in both branches; after a mismatch backupVerified stays false, so
        // the next Next tap verifies again.
        if (preferences.getString("key_pattern_backup_code_voice", "").equalsIgnoreCase(firstPattern)) {
            backupVerified = true;
            messageText.setTextColor(getResources().getColor(R.color.black));
            messageText.setText(getResources().getString(R.string.create_new_pattern_pattern));
        } else {
            messageText.setTextColor(getResources().getColor(R.color.red_color));
            messageText.setText(getResources().getString(R.string.wrong_pattern));
        }
        clearInput();
    }

    private void confirmNewPattern() {
        // Next is tapped twice. The first tap (isConfirmStep false) shows the confirm prompt,
        // relabels the button "ok" and clears the grid. The second tap compares the pattern now on
        // the grid with firstPattern. A mismatch keeps the confirm step and firstPattern, so the
        // user only redraws.
        if (isConfirmStep) {
            if (firstPattern.equals(PatternLockUtils.patternToString(patternLockView, patternLockView.getPattern()))) {
                savePatternAndFinish();
            } else {
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                messageText.setText(getResources().getString(R.string.wrong_pattern));
                messageText.setTextColor(getResources().getColor(R.color.red_color));
                messageText.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearInput();
                    }
                }, 300L);
            }
        } else {
            messageText.setText(getResources().getString(R.string.conform_new_pattern));
            nextText.setText(getResources().getString(R.string.ok));
            clearInput();
            isConfirmStep = true;
        }
    }

    private void savePatternAndFinish() {
        // Saving also turns on the same "is_pattern_lock_enable_voice" flag that
        // ChangePatternLockActivity's toggle shows.
        preferences.putBoolean("is_pattern_lock_enable_voice", enabled);
        saveBackupCode(firstPattern);
        clearInput();
        Toast.makeText(this, isChangeMode ? getResources().getString(R.string.pattern_change_success) : getResources().getString(R.string.pattern_lock_set_successFully), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void saveBackupCode(String code) {
        preferences.putString("key_pattern_backup_code_voice", code);
    }

    private void clearInput() {
        patternLockView.clearPattern();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ivBackPattern) {
            // In lock mode the back icon removes the overlay and finishes; otherwise normal back
            // handling runs.
            if (isLockScreen) {
                removeOverlay();
                finish();
            } else {
                onBackPressed();
            }
        } else if (viewId == R.id.linClearPattern) {
            patternLockView.clearPattern();
        } else if (viewId == R.id.linNext) {
            // firstPattern is empty until a pattern has been drawn, so Next then only shows a
            // toast.
            if (firstPattern.isEmpty()) {
                Toast.makeText(this, "Draw pattern first", Toast.LENGTH_SHORT).show();
            } else if (isChangeMode && !backupVerified) {
                verifyOldPattern();
            } else {
                confirmNewPattern();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isLockScreen) {
            // Stops a running lockout countdown so it does not keep updating messageText after the
            // screen closes; the null check covers a timer that was never created.
            if (lockoutTimer.countDownTimer != null) {
                lockoutTimer.countDownTimer.cancel();
            }
            // The overlay belongs to the window manager, not the activity, so it is removed at
            // once rather than when onDestroy runs.
            removeOverlay();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTimeout() {
        // Callback for the end of a lockout: it restores the prompt and colour and lifts the input
        // block.
        messageText.setText("Please enter pattern");
        messageText.setTextColor(getResources().getColor(R.color.black));
        patternLockView.setInputEnabled(enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CallReceive", "onPause: ");
    }

    @Override
    protected void onDestroy() {
        // However the screen ends (the system, a recreation), its overlay goes with it.
        removeOverlay();
        super.onDestroy();
    }
}
