/*
 * Runs the app's home screen. It lets the user switch the lock on or off, open the voice, backup
 * PIN, pattern and style setup screens, choose between PIN and current-time security, and browse a
 * grid of themes. Turning the lock on walks a fixed chain of checks: auto-start, popup and overlay
 * permission, notification-listener access, runtime permissions, a security answer, and a backup
 * code. Only then is LockScreenService started and "activekey" stored as "active". Pending flags
 * set before leaving for a settings screen are read back in onResume, and request codes send each
 * returning screen to its next step in onActivityResult. Themes come from a local JSON cache or
 * the server, and public download callbacks update the shown grid items in place.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HomeThemeAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock.ChangePatternLockActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock.PatternLockActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.CustomPermissionActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.MiuiPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.OverlayPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.NetworkUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.ThemeJsonUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receiver.LockScreenService;
import receiver.OnBootReceiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirstActivity extends AppCompatActivity {

    /**
     * Mirrors whether the lock is on. callservice checks it only when "activekey" is "active" and
     * a security answer exists, and many permission and result paths set it back.
     */
    ToggleButton tbStatus;
    private ImageView ivPreview;
    private ImageView btnSetVoiceLock;
    private ImageView btnSetBackupPin;
    private ImageView btnSetPatternPin;
    private RecyclerView rvVoiceThemeWallpaper;
    /**
     * Default SharedPreferences, assigned in clickevent. disableLockService and
     * launchAppLockScreen read it, so they depend on clickevent having run during onCreate.
     */
    private SharedPreferences prefs;
    private TextView tvPinLockType;
    private Typeface typeface;
    /**
     * AppPreferences singleton, assigned in callservice. It holds the lock type under
     * "preference", "SECURITY_QUESTION_ANSWER", the once-only dialog flags and the theme load
     * time.
     */
    AppPreferences preferences;
    private RelativeLayout rl_loading_pager;
    private LinearLayout llRetry;
    private Button btnRetry;
    /**
     * Set by openVendorAutoStartSettings when the manufacturer matches one of its names. Nothing
     * resets it to null, so a value from an earlier call is kept.
     */
    ComponentName autoStartComponent = null;
    private LinearLayout linButtonStyle, linSecurityType;
    /**
     * Set when the user taps Set Pin in the default-PIN dialog. onResume clears it and shows the
     * disable-system-lock dialog once SetBackupPinActivity has returned.
     */
    private boolean pendingSystemLockHint = false;

    private ImageView tvMoreTheme;
    /**
     * Static list that the download callbacks index by adapter position. callservice replaces it
     * with an empty list, and loadThemes replaces it with a view over the first themes.
     */
    private static List<ThemeItem> visibleThemes;

    /**
     * Key under which ThemeJsonUtils reads and writes the cached theme JSON. fetchThemesFromServer
     * writes with it and loadThemes reads with it.
     */
    String themeCacheKey = "all_theme";
    /**
     * Three-column grid manager created in callservice. The download callbacks do nothing while it
     * or the adapter is still null.
     */
    private GridLayoutManager gridLayoutManager;
    private HomeThemeAdapter themeAdapter;

    /**
     * Set whenever the user is sent to a permission or settings screen. onResume then rechecks
     * overlay and listener access and either asks again or moves on to the phone-state step.
     */
    private boolean overlayPermissionPending = false;
    /**
     * Set once the user is sent to notification-listener settings. While it is true,
     * requestOverlayPermission and onResume skip ensureLockServiceRunning.
     */
    private boolean notificationPermissionPending = false;
    /**
     * Created in callservice and shut down in onDestroy. onInit only sets US English and logs the
     * outcome.
     */
    private TextToSpeech textToSpeech;

    private ImageView changeDynamicIcon;
    /**
     * Full parsed theme list. It backs visibleThemes, so clearing or refilling it affects the
     * grid's list.
     */
    private ArrayList<ThemeItem> themes;
    private int clickedViewId;
    FrameLayout adContainer;

    /**
     * The order here matters. bindview must run before callservice and clickevent, which use the
     * bound views. callservice sets the grid's layout manager before loadThemes attaches an
     * adapter.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // Fullscreen hides the status bar for this window only.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This static reference lets download code reach this screen; onDestroy clears it.
        MyApplication.firstActivity = FirstActivity.this;

        // LockPermissionUtils is initialised with this activity before any hasRequiredPermissions
        // or requestRequiredPermissions call made from the click handlers.
        LockPermissionUtils.init(FirstActivity.this);

        FrameLayout frame = findViewById(R.id.fl_adplaceholder);
        AdmobAds admobAds = new AdmobAds(FirstActivity.this);
        // AdmobAds fills the fl_adplaceholder frame. This screen does nothing else with the ad.
        admobAds.smallrefreshAd(FirstActivity.this,frame);

        bindview();
        callservice();
        clickevent();
        loadThemes();

    }

    /**
     * Only view lookups. Every field bound here is used by callservice, clickevent or loadThemes,
     * so this must run first.
     */
    private void bindview() {
        ivPreview = findViewById(R.id.ivPreview);
        btnSetVoiceLock = findViewById(R.id.btnSetVoiceLock);
        btnSetBackupPin = findViewById(R.id.btnSetBackupPin);
        btnSetPatternPin = findViewById(R.id.btnSetPatternPin);
        tbStatus = findViewById(R.id.tbStatus);
        tvMoreTheme = findViewById(R.id.tvMoreTheme);

        rvVoiceThemeWallpaper = findViewById(R.id.rvVoiceThemeWallpaper);
        llRetry = findViewById(R.id.llRetry);
        btnRetry = findViewById(R.id.btnRetry);
        rl_loading_pager = findViewById(R.id.rl_loading_pager);
        linButtonStyle = findViewById(R.id.linButtonStyle);
        linSecurityType = findViewById(R.id.linSecurityType);
        tvPinLockType = findViewById(R.id.tvPinLockType);
        changeDynamicIcon = findViewById(R.id.changeDynamicIcon);
    }

    /**
     * Each of the three branches on the stored lock type sets the Arial fonts and auto-starts the
     * service when "sign_up" was never written. Each then syncs the toggle with "activekey" and
     * the security answer, sets up the three-column grid and creates the TextToSpeech engine. The
     * branches differ only in the lock-type label: PIN, current time, or the layout's own text for
     * any other value.
     */
    private void callservice() {
        preferences = AppPreferences.getInstance(this);
        // Reset to an empty list so that a download callback arriving before loadThemes finds no
        // entries instead of stale ones.
        visibleThemes = new ArrayList<>();
        // Arial typeface from assets, applied later to the lock-option dialog's texts.
        typeface = Typeface.createFromAsset(getAssets(), "arial.ttf");

        // Comparison ignores case. A stored "PIN" or "Pin" also takes this branch, and an empty or
        // unknown value falls to the final else.
        if (AppPreferences.getInstance(this).getString("preference", "").equalsIgnoreCase("pin")) {
            tvPinLockType.setText(" " + getResources().getString(R.string.pin));
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvStatus);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvVoicePassword);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvPinPassword);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvPatterLock);
            LockUtils.setArialFontById(this, R.id.tvVoiceThemeWallpaer);
            // This local variable shadows the preferences field. It is the default
            // SharedPreferences, where "sign_up" and "activekey" live, not AppPreferences.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The default is the literal string "null", so the service is started only when
            // "sign_up" was never written. disableLockService writes "false", which stops this
            // auto-start on later launches.
            if (preferences.getString("sign_up", "null").equals("null")) {
                startService(new Intent(FirstActivity.this, LockScreenService.class));
            }
            // Both conditions are needed for the lock to count as on. For example, "activekey"
            // "active" with an empty security answer unchecks the toggle, rewrites "activekey" as
            // "deactive" and stops the service.
            if (preferences.getString("activekey", "null").equals("active") && isSecurityAnswerSet()) {
                tbStatus.setChecked(true);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("activekey", "active");
                editor.commit();
                startService(new Intent(FirstActivity.this, LockScreenService.class));
            } else {
                tbStatus.setChecked(false);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("activekey", "deactive");
                editor.apply();
                stopService(new Intent(getApplicationContext(), LockScreenService.class));
            }
            rvVoiceThemeWallpaper.setHasFixedSize(true);
            gridLayoutManager = new GridLayoutManager(this, 3);
            rvVoiceThemeWallpaper.setLayoutManager(gridLayoutManager);
            ((SimpleItemAnimator) rvVoiceThemeWallpaper.getItemAnimator()).setSupportsChangeAnimations(false);
            // Initialisation is asynchronous. A missing or unsupported US language, or a failed
            // start, is only logged, and nothing else on this screen waits for it.
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Log.d("TTSISAVAIL", "onInit Success: ");
                        int result = textToSpeech.setLanguage(Locale.US);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                        }
                    } else {
                        Log.e("TTSISAVAIL", "Initilization Failed!");
                    }
                }
            });


        } else if (AppPreferences.getInstance(this).getString("preference", "").equalsIgnoreCase("currenttime")) {
            // Lock type stored as current time: only the label differs from the PIN branch.
            tvPinLockType.setText(" " + getResources().getString(R.string.current_time));
            {
                LockUtils.setArialFontById(FirstActivity.this, R.id.tvStatus);
                LockUtils.setArialFontById(FirstActivity.this, R.id.tvVoicePassword);
                LockUtils.setArialFontById(FirstActivity.this, R.id.tvPinPassword);
                LockUtils.setArialFontById(FirstActivity.this, R.id.tvPatterLock);
                LockUtils.setArialFontById(this, R.id.tvVoiceThemeWallpaer);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (preferences.getString("sign_up", "null").equals("null")) {
                    startService(new Intent(FirstActivity.this, LockScreenService.class));
                }
                if (preferences.getString("activekey", "null").equals("active") && isSecurityAnswerSet()) {
                    tbStatus.setChecked(true);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("activekey", "active");
                    editor.commit();
                    startService(new Intent(FirstActivity.this, LockScreenService.class));
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("activekey", "deactive");
                    editor.commit();
                    tbStatus.setChecked(false);
                    stopService(new Intent(getApplicationContext(), LockScreenService.class));
                }
                rvVoiceThemeWallpaper.setHasFixedSize(true);
                gridLayoutManager = new GridLayoutManager(this, 3);
                rvVoiceThemeWallpaper.setLayoutManager(gridLayoutManager);
                ((SimpleItemAnimator) rvVoiceThemeWallpaper.getItemAnimator()).setSupportsChangeAnimations(false);
                textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            Log.d("TTSISAVAIL", "onInit Success: ");
                            int result = textToSpeech.setLanguage(Locale.US);
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error", "This Language is not supported");
                            }
                        } else {
                            Log.e("TTSISAVAIL", "Initilization Failed!");
                        }
                    }
                });

            }

        } else {
            // Any other stored lock type, including empty: tvPinLockType keeps the text from the
            // layout.
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvStatus);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvVoicePassword);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvPinPassword);
            LockUtils.setArialFontById(FirstActivity.this, R.id.tvPatterLock);
            LockUtils.setArialFontById(this, R.id.tvVoiceThemeWallpaer);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (preferences.getString("sign_up", "null").equals("null")) {
                startService(new Intent(FirstActivity.this, LockScreenService.class));
            }
            if (preferences.getString("activekey", "null").equals("active") && isSecurityAnswerSet()) {
                tbStatus.setChecked(true);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("activekey", "active");
                editor.commit();
                startService(new Intent(FirstActivity.this, LockScreenService.class));
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("activekey", "deactive");
                editor.commit();
                tbStatus.setChecked(false);
                stopService(new Intent(getApplicationContext(), LockScreenService.class));
            }
            rvVoiceThemeWallpaper.setHasFixedSize(true);
            gridLayoutManager = new GridLayoutManager(this, 3);
            rvVoiceThemeWallpaper.setLayoutManager(gridLayoutManager);
            ((SimpleItemAnimator) rvVoiceThemeWallpaper.getItemAnimator()).setSupportsChangeAnimations(false);
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Log.d("TTSISAVAIL", "onInit Success: ");
                        int result = textToSpeech.setLanguage(Locale.US);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                        }
                    } else {
                        Log.e("TTSISAVAIL", "Initilization Failed!");
                    }
                }
            });
        }
    }

    /**
     * Wires every control on the screen. The toggle handler and the retry button both lead back
     * into the shared setup chain and loadThemes.
     */
    private void clickevent() {
        // Assigned here, not in callservice, so prefs is usable only after this runs in onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ivPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedViewId = R.id.ivPreview;
                showPreview();
            }
        });

        btnSetVoiceLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedViewId = R.id.btnSetVoiceLock;
                // Set before leaving for the voice setup. onResume sets it back to false unless it
                // relaunches the app lock screen.
                MyApplication.suppressBackground = true;
                openVoiceLockSetup();
            }
        });

        btnSetBackupPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedViewId = R.id.btnSetBackupPin;
                openBackupPinScreen();
            }
        });

        btnSetPatternPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedViewId = R.id.btnSetPatternPin;
                openPatternLock();
            }
        });

        tvMoreTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target class goes to AdmobAds.showadmobads. Every listener callback here is
                // empty, so this screen runs nothing after the ad.
                new AdmobAds(FirstActivity.this).showadmobads(
                        FirstActivity.this,
                        SelectVoiceThemeActivity.class,
                        new AdmobAds.OnIntertistialAdsListner() {
                            @Override
                            public void onAdClicked() {

                            }

                            @Override
                            public void onAdsFailedToLoad(int i) {

                            }

                            @Override
                            public void onAdsDismissed() {

                            }

                            @Override
                            public void onAdsLoaded() {

                            }

                            @Override
                            public void onAllEmpty() {

                            }

                            @Override
                            public void onLoggingImpression() {

                            }
                        }
                );
            }
        });

        tbStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a ToggleButton, isChecked already holds the new state when the click
                // listener runs. Unchecked therefore means the user just turned the lock off.
                boolean isselected = ((ToggleButton) view).isChecked();
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                if (!isselected) {
                    disableLockService();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (!hasNotificationListenerAccess() || !canDrawOverlays() || !isAutoStartAllowed() || !LockPermissionUtils.hasRequiredPermissions(FirstActivity.this))) {
                    // Runs before, and apart from, the chain below. On a listed vendor without the
                    // stored auto-start flag, both the vendor screen and one chain step can be
                    // launched from the same tap.
                    requestAutoStartIfNeeded();
                    // Only the first missing item in this order is requested per tap. For example,
                    // overlay granted but listener access missing reaches
                    // ensureLockServiceRunning, which shows the notification-access dialog.
                    if (MiuiPermissionUtils.isMiui() && !AppPreferences.getInstance(FirstActivity.this).getBoolean("PopupWindowMIUI", false)) {
                        showPopupPermissionDialog();
                    } else if (!canDrawOverlays()) {
                        requestOverlayPermission();
                    } else if (!hasNotificationListenerAccess()) {
                        ensureLockServiceRunning();
                    } else if (!LockPermissionUtils.hasRequiredPermissions(FirstActivity.this)) {
                        LockPermissionUtils.requestRequiredPermissions(FirstActivity.this);
                    }
                } else {
                    // Every permission is in place, so only the security answer and backup code
                    // checks in enableLockIfReady remain.
                    enableLockIfReady();
                }
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the whole load: cache first, then the network check.
                loadThemes();
            }
        });

        linButtonStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedViewId = R.id.linButtonStyle;
                openLockStyle();
            }
        });

        linSecurityType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLockOptionDialog();
            }
        });

        changeDynamicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen class goes to AdmobAds.Admobsplashads. The listener is
                // empty, just as for the more-themes button.
                new AdmobAds(FirstActivity.this).Admobsplashads(
                        FirstActivity.this,
                        Setting_Activity.class,
                        new AdmobAds.OnIntertistialAdsListner() {
                            @Override
                            public void onAdClicked() {

                            }

                            @Override
                            public void onAdsFailedToLoad(int i) {

                            }

                            @Override
                            public void onAdsDismissed() {

                            }

                            @Override
                            public void onAdsLoaded() {

                            }

                            @Override
                            public void onAllEmpty() {

                            }

                            @Override
                            public void onLoggingImpression() {

                            }
                        }
                );
            }
        });
    }

    /**
     * The preview screen is reached through AdmobAds.Admobsplashads, which is given
     * PreviewActivity. No result is expected back.
     */
    private void showPreview() {
        new AdmobAds(FirstActivity.this).Admobsplashads(
                FirstActivity.this,
                PreviewActivity.class,
                new AdmobAds.OnIntertistialAdsListner() {
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdsFailedToLoad(int i) {

                    }

                    @Override
                    public void onAdsDismissed() {

                    }

                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAllEmpty() {

                    }

                    @Override
                    public void onLoggingImpression() {

                    }
                }
        );
    }

    /**
     * The PIN style screen is reached through AdmobAds.showadmobads, which is given
     * PinLockStyleActivity. No result is expected back.
     */
    private void openLockStyle() {
        new AdmobAds(FirstActivity.this).showadmobads(
                FirstActivity.this,
                PinLockStyleActivity.class,
                new AdmobAds.OnIntertistialAdsListner() {
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdsFailedToLoad(int i) {

                    }

                    @Override
                    public void onAdsDismissed() {

                    }

                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAllEmpty() {

                    }

                    @Override
                    public void onLoggingImpression() {

                    }
                }
        );

    }

    /**
     * Shows a two-choice dialog for PIN or current time. It can be cancelled by touching outside
     * or pressing back, and then nothing is saved. Only Done saves the choice through
     * onLockOptionConfirmed.
     */
    private void showLockOptionDialog() {
        final Dialog dialog = new Dialog(FirstActivity.this,
                R.style.AppAlertDialog);
        dialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_pin_lock_option);

        dialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));

        final RadioGroup radioGroup = dialog.findViewById(R.id.rgPinOption);
        final RadioButton rbPin = dialog.findViewById(R.id.rbPin);
        final RadioButton rbTime = dialog.findViewById(R.id.rbCurrentTime);
        final TextView btnDone = dialog.findViewById(R.id.btnDone);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(typeface);
        rbPin.setTypeface(typeface);
        rbTime.setTypeface(typeface);
        btnDone.setTypeface(typeface);

        // Current time is preselected only when "preference" equals "currentTime" ignoring case.
        // Any other value, including empty, preselects PIN. For example, "" checks rbPin.
        if (!preferences.getString("preference", "").equalsIgnoreCase("pin")
                && preferences.getString("preference", "").equalsIgnoreCase("currentTime")) {
            rbTime.setChecked(true);
        } else {
            rbPin.setChecked(true);
        }

        // Selection changes are only logged. Nothing is saved until Done is tapped.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                logRadioCheck(radioGroup, checkedId);
            }
        });

        btnDone.setOnClickListener(view -> onLockOptionConfirmed(dialog, radioGroup, view));
        dialog.show();
    }

    private void onLockOptionConfirmed(Dialog dialog, RadioGroup radioGroup, View e) {
        // Dismissed first, so any screen or dialog opened by applyLockSelection appears without
        // this dialog over it.
        dialog.dismiss();

        // -1 means nothing is checked. That case returns without saving or applying anything.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rbCurrentTime) {
            // Saved as "currentTime". callservice and applyLockSelection compare ignoring case
            // against "currenttime", so both spellings match.
            preferences.putString("preference", "currentTime");
            tvPinLockType.setText(" " + getResources().getString(R.string.current_time));
        } else if (checkedId == R.id.rbPin) {
            preferences.putString("preference", "pin");
            tvPinLockType.setText(" " + getResources().getString(R.string.pin));
        } else {
            return;
        }
        applyLockSelection();
    }

    /**
     * What happens depends on the toggle. When it is off, picking a type tries to turn the lock
     * on, through enableLockIfReady or the permission chain. When it is on and PIN is chosen with
     * no backup code yet, defaults are written and SetBackupPinActivity opens. When it is on and
     * current time is chosen, the current-time hint is shown once.
     */
    private void applyLockSelection() {

        if (!tbStatus.isChecked()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || hasNotificationListenerAccess() && canDrawOverlays() && isAutoStartAllowed() && LockPermissionUtils.hasRequiredPermissions(FirstActivity.this)) {
                enableLockIfReady();
                return;
            }
            requestAutoStartIfNeeded();
            if (MiuiPermissionUtils.isMiui() && !AppPreferences.getInstance(FirstActivity.this).getBoolean("PopupWindowMIUI", false)) {
                showPopupPermissionDialog();
            } else if (!canDrawOverlays()) {
                requestOverlayPermission();
            } else if (!hasNotificationListenerAccess()) {
                ensureLockServiceRunning();
            } else if (!LockPermissionUtils.hasRequiredPermissions(FirstActivity.this)) {
                LockPermissionUtils.requestRequiredPermissions(FirstActivity.this);
            }
        } else {
            if (preferences.getString("preference", "").equalsIgnoreCase("pin")) {
                // "null" is the sentinel for "no backup code stored yet". Once any code is stored,
                // this branch does nothing.
                if (AppPreferences.getInstance(getApplicationContext()).getString("backup_code", "null").equals("null")) {
                    // The same defaults setupDefaultPin writes: backup code "1234" and mic key
                    // "hello" in the "mic" preferences.
                    AppPreferences.getInstance(FirstActivity.this).putString("backup_code", "1234");
                    SharedPreferences micPrefs = getSharedPreferences("mic", MODE_PRIVATE);
                    SharedPreferences.Editor micEditor = micPrefs.edit();
                    micEditor.putString("micKey", "hello");
                    micEditor.commit();
                    if (preferences.getString("preference", "").isEmpty() || preferences.getString("preference", "").equalsIgnoreCase("pin"))
                        startBackupPinSetup();
                }
            } else if (preferences.getString("preference", "").equalsIgnoreCase("currenttime")) {
                // The hint flag is written inside showCurrentTimeHint, so the hint appears at most
                // once across launches.
                if (!AppPreferences.getInstance(this).getBoolean("is_current_time_hint_show_voice", false)) {
                    showCurrentTimeHint();
                }
            }
        }
    }

    private void startBackupPinSetup() {
        Intent intent = new Intent(FirstActivity.this, SetBackupPinActivity.class);
        // Request code 0. On return, onActivityResult turns the lock on whenever a security answer
        // exists, whatever the result code.
        startActivityForResult(intent, 0);
    }

    /**
     * Switches on the group's current checked id and only logs. An id other than the two buttons
     * logs nothing.
     */
    public static void logRadioCheck(RadioGroup rg, int checkedId) {
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rbCurrentTime:
                Log.d("FirstActivity", "showPinLockOptionDialog : time ");
                break;
            case R.id.rbPin:
                Log.d("FirstActivity", "showPinLockOptionDialog: pin");
                break;
        }
    }

    /**
     * Opens voice setup for request code 103, which onActivityResult handles only on RESULT_OK.
     */
    private void openVoiceLockSetup() {
        Intent intent = new Intent(FirstActivity.this, SetVoiceLockActivity.class);
        // The change-password extra is true only when a mic key is stored and
        // IS_DEFAULT_VOICE_CHANGE is set. For example, the "hello" default without that flag gives
        // false.
        intent.putExtra("is_change_voice_password", !getSharedPreferences("mic", MODE_PRIVATE).getString("micKey", "").isEmpty() && AppPreferences.getInstance(FirstActivity.this).getBoolean("IS_DEFAULT_VOICE_CHANGE", false));
        new AdmobAds(FirstActivity.this).showadmobadswithoutintent(
                FirstActivity.this,
                new AdmobAds.OnIntertistialAdsListner() {
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdsFailedToLoad(int i) {
                        // The setup screen opens when the ad fails, is dismissed or is all empty.
                        // Loaded, clicked and impression events only wait for one of those.
                        startActivityForResult(intent, 103);
                    }

                    @Override
                    public void onAdsDismissed() {
                        startActivityForResult(intent, 103);
                    }

                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAllEmpty() {
                        startActivityForResult(intent, 103);
                    }

                    @Override
                    public void onLoggingImpression() {

                    }
                }
        );
    }

    /**
     * Opens backup PIN setup for request code 102. Its result only resets the lock-type label.
     */
    private void openBackupPinScreen() {
        Intent intent = new Intent(FirstActivity.this, SetBackupPinActivity.class);
        // True only when a backup code is stored and IS_DEFAULT_PIN_CHANGE is set. An empty code
        // or an unset flag gives false.
        intent.putExtra("is_change_backup_pin", !AppPreferences.getInstance(FirstActivity.this).getString("backup_code", "").isEmpty() && AppPreferences.getInstance(FirstActivity.this).getBoolean("IS_DEFAULT_PIN_CHANGE", false));
        new AdmobAds(FirstActivity.this).showadmobadswithoutintent(
                FirstActivity.this,
                new AdmobAds.OnIntertistialAdsListner() {
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdsFailedToLoad(int i) {
                        startActivityForResult(intent, 102);
                    }

                    @Override
                    public void onAdsDismissed() {
                        startActivityForResult(intent, 102);
                    }

                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAllEmpty() {
                        startActivityForResult(intent, 102);
                    }

                    @Override
                    public void onLoggingImpression() {

                    }
                }
        );
    }

    /**
     * A stored pattern backup code selects the change-pattern screen. Otherwise the first-time
     * pattern screen opens.
     */
    private void openPatternLock() {
        Intent intent;
        if (!AppPreferences.getInstance(this).getString("key_pattern_backup_code_voice", "").isEmpty()) {
            intent = new Intent(FirstActivity.this, ChangePatternLockActivity.class);
        } else {
            Intent intent1 = new Intent(FirstActivity.this, PatternLockActivity.class);
            intent1.putExtra("is_change_pattern_lock", false);
            intent = new Intent(FirstActivity.this, PatternLockActivity.class);
        }
        // The chosen intent goes to AdmobAds.showadmobadswithintent. The listener is empty and no
        // result comes back.
        new AdmobAds(FirstActivity.this).showadmobadswithintent(
                FirstActivity.this,
                intent,
                new AdmobAds.OnIntertistialAdsListner() {
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdsFailedToLoad(int i) {

                    }

                    @Override
                    public void onAdsDismissed() {

                    }

                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAllEmpty() {

                    }

                    @Override
                    public void onLoggingImpression() {

                    }
                }

        );
    }

    /**
     * Writes "sign_up" as "false", not the "null" default, so callservice no longer auto-starts
     * the service on the next launch. Needs prefs, which clickevent assigns.
     */
    private void disableLockService() {
        stopService(new Intent(getApplicationContext(), LockScreenService.class));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activekey", "deactive");
        editor.putString("sign_up", "false");
        editor.commit();
        tbStatus.setChecked(false);
    }

    /**
     * Looks up this package among the enabled notification listeners. Below M it always returns
     * false, so checkAllPermissionsGranted is false on those versions too.
     */
    private boolean hasNotificationListenerAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * M and above use the platform overlay check. Older versions fall back to the reflective
     * app-op check below.
     */
    private boolean canDrawOverlays() {
        boolean canDraw = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDraw = Settings.canDrawOverlays(this);
        } else {
            canDraw = checkOverlayOpAllowed(FirstActivity.this);
        }
        return canDraw;
    }

    // Queries the SYSTEM_ALERT_WINDOW app op (24) through reflection on pre-M devices.
    public static boolean checkOverlayOpAllowed(Context context) {
        // Any exception from the method lookup, the cast or the invoke returns false, so on such
        // devices the overlay counts as not granted.
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            // Outside a binder call, Binder.getCallingUid returns this process's own uid, so the
            // check is for this app.
            int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});

            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Devices outside the vendor list always pass. Listed vendors pass only once
     * HasAutoStartPermission is stored as true, and it defaults to false.
     */
    public boolean isAutoStartAllowed() {
        if (!isAutoStartVendor())
            return true;
        return this.preferences.getBoolean("HasAutoStartPermission", false);
    }


    public boolean isAutoStartVendor() {
        // One vendor name is matched against Build.MANUFACTURER and the others against
        // Build.BRAND, all ignoring case.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ||
                Build.BRAND.equalsIgnoreCase("Letv") ||
                Build.BRAND.equalsIgnoreCase("vivo") ||
                Build.BRAND.equalsIgnoreCase("oppo") ||
                Build.BRAND.equalsIgnoreCase("Honor"))
            return true;
        else {
            return false;
        }
    }


    /**
     * Gates run in order, and each failing gate stops the method. A missing security answer opens
     * its setup with request code 1001. A missing backup code writes defaults, either
     * setupDefaultPin for PIN or empty, or the mic default plus hint for current time. Only when
     * both exist is the service started, "activekey" set to "active" and the toggle checked.
     */
    private void enableLockIfReady() {
        if (preferences.getString("SECURITY_QUESTION_ANSWER", "").isEmpty()) {
            openSecurityQuestionSetup();
            return;
        }

        // This local shadows the field. It is the default SharedPreferences used for "activekey",
        // while this.preferences below is still AppPreferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (AppPreferences.getInstance(getApplicationContext()).getString("backup_code", "null").equals("null")) {
            if (this.preferences.getString("preference", "").isEmpty() || this.preferences.getString("preference", "").equalsIgnoreCase("pin")) {
                setupDefaultPin();
            } else if (this.preferences.getString("preference", "").equalsIgnoreCase("currenttime")) {
                SharedPreferences micPrefs = getSharedPreferences("mic", MODE_PRIVATE);
                SharedPreferences.Editor micEditor = micPrefs.edit();
                micEditor.putString("micKey", "hello");
                micEditor.commit();
                if (!AppPreferences.getInstance(this).getBoolean("is_current_time_hint_show_voice", false)) {
                    showCurrentTimeHint();
                }
            }
        } else {
            // On O and above, startForegroundLockService then sends a second start carrying an
            // action. Below O only this plain start is sent.
            startService(new Intent(FirstActivity.this, LockScreenService.class));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("activekey", "active");
            editor.commit();
            tbStatus.setChecked(true);
            startForegroundLockService();
        }

    }

    /**
     * Request code 1001. RESULT_OK goes back to enableLockIfReady, and any other result unchecks
     * the toggle and shows the recovery-passcode dialog.
     */
    private void openSecurityQuestionSetup() {
        Intent intent = new Intent(this, RecoveryPasscodeActivity.class);
        intent.putExtra("is_set_security_question", true);
        startActivityForResult(intent, 1001);
    }

    /**
     * The defaults are saved before the dialog shows: voice "hello", PIN "1234", and lock type
     * "pin". They stay saved even if the user never finishes SetBackupPinActivity.
     */
    private void setupDefaultPin() {
        SharedPreferences micPrefs = getSharedPreferences("mic", MODE_PRIVATE);
        SharedPreferences.Editor micEditor = micPrefs.edit();
        micEditor.putString("micKey", "hello");
        micEditor.commit();
        AppPreferences.getInstance(this).putString("backup_code", "1234");
        preferences.putString("preference", "pin");

        final Dialog dialog = new Dialog(this, R.style.AppAlertDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // It cannot be cancelled, so the Set Pin button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pass_dialog);
        ((TextView) dialog.findViewById(R.id.tv_done_pass)).setText("Your default voice password is : hello\nYour default pin is : 1234\n\n Please reset password for backup\n\n You can change your voice or pin or pattern from given options.");
        TextView btnDone = dialog.findViewById(R.id.btn_done_pass);
        btnDone.setText("Set Pin");
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read in onResume after SetBackupPinActivity returns, which shows the
                // disable-system-lock dialog at that point.
                pendingSystemLockHint = true;
                Toast.makeText(FirstActivity.this, getString(R.string.toast_set_password_message), Toast.LENGTH_SHORT).show();
                startActivityForResult(new Intent(FirstActivity.this, SetBackupPinActivity.class), 0);
                dialog.dismiss();
            }
        });

        dialog.show();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        double height = display.getHeight();
        // Width is six sevenths of the display and height is two thirds. For example, 1080 by 1920
        // gives 6480/7 = 925 and 1920/1.5 = 1280.
        dialog.getWindow().setLayout((display.getWidth() * 6) / 7, (int) (height / 1.5d));
    }

    private void showCurrentTimeHint() {
        // The flag is saved before showing, so the hint stays once-only even if the dialog never
        // reaches OK.
        AppPreferences.getInstance(this).putBoolean("is_current_time_hint_show_voice", true);
        final Dialog dialog = new Dialog(this, R.style.AppAlertDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.current_time_hint_dialog);
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // OK leads to the disable-system-lock prompt, which is itself once-only.
                showDisableSystemLockDialog();
            }
        });
        dialog.show();
    }

    private void showDisableSystemLockDialog() {
        // The once-only flag lives in AppPreferences and is set before the dialog shows, so either
        // answer, or leaving the screen, stops it from showing again.
        if (!preferences.getBoolean("is_show_disable_system_lock", false)) {
            preferences.putBoolean("is_show_disable_system_lock", true);
            AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
            builder.setTitle(getResources().getString(R.string.disable_sysmte_lock));
            builder.setMessage(getResources().getString(R.string.disable_sysmte_lock_msg));
            builder.setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openSystemLockSettings();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

    }

    private void openSystemLockSettings() {
        MyApplication.suppressBackground = true;
        Log.d("AppBackgroundMinimized", "systemLockIntent: ");
        // This action string is the platform's set-new-password action, so the user lands on the
        // device screen-lock settings.
        Intent systemLockIntent = new Intent("android.app.action.SET_NEW_PASSWORD");
        startActivity(systemLockIntent);
    }


    /**
     * On O and above, the "startForeGroundService" action goes to LockScreenService. Below O
     * nothing is sent.
     */
    private void startForegroundLockService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, LockScreenService.class);
            intent.setAction("startForeGroundService");
            startService(intent);
        }
    }

    /**
     * Acts only on a listed vendor whose stored auto-start flag is still false.
     */
    private void requestAutoStartIfNeeded() {
        if (isAutoStartVendor() && !isAutoStartAllowed()) {
            openVendorAutoStartSettings();
        }
    }

    private void openVendorAutoStartSettings() {
        // When overlay and listener access are both already granted, the pending flag makes
        // onResume, after returning from the vendor screen, go straight to the phone-state step.
        if (hasNotificationListenerAccess() && canDrawOverlays() && !MiuiPermissionUtils.isMiui()) {
            overlayPermissionPending = true;
        }

        // Matched against Build.MANUFACTURER ignoring case. An unlisted manufacturer leaves
        // autoStartComponent unchanged.
        String moNo = Build.MANUFACTURER;
        if (moNo.equalsIgnoreCase("Xiaomi")) {
            autoStartComponent = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (moNo.equalsIgnoreCase("asus")) {
            autoStartComponent = new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        } else if (moNo.equalsIgnoreCase("vivo")) {
            autoStartComponent = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if (moNo.equalsIgnoreCase("oppo")) {
            autoStartComponent = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
        } else if (moNo.equalsIgnoreCase("Honor")) {
            autoStartComponent = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        } else if (moNo.equalsIgnoreCase("Letv")) {
            autoStartComponent = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        }

        if (autoStartComponent != null && !moNo.isEmpty()) {
            try {
                // CustomPermissionActivity gets the chosen ComponentName under "PACKAGE" and the
                // manufacturer name. A launch failure is only printed, with no further step.
                Intent detect = new Intent(this, CustomPermissionActivity.class);
                detect.putExtra("PACKAGE", autoStartComponent);
                detect.putExtra("ManuFacture", moNo);
                startActivity(detect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shown only while PopupWindowMIUI is false, and its button sets that flag. The button also
     * opens the popup settings and then continues into requestOverlayPermission.
     */
    private void showPopupPermissionDialog() {
        final Dialog permissionDialog = new Dialog(FirstActivity.this, R.style.AppAlertDialog);
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.setContentView(R.layout.permission_dialog_custom);
        ((TextView) permissionDialog.findViewById(R.id.tvTitle)).setText(getResources().getString(R.string.permission));
        ((TextView) permissionDialog.findViewById(R.id.tvMessage)).setText(getResources().getString(R.string.display_popup_permission_message));
        permissionDialog.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();

                if (canDrawOverlays() && hasNotificationListenerAccess()) {
                    // Both grants already present means the user returns only from the popup
                    // screen, so onResume should move on to the phone-state step.
                    overlayPermissionPending = true;
                }
                AppPreferences.getInstance(FirstActivity.this).putBoolean("PopupWindowMIUI", true);
                MiuiPermissionUtils.openPopupPermissionSettings(FirstActivity.this);
                // Called right after the popup settings launch. If overlay is also missing, the
                // overlay dialog is shown over this screen as well.
                requestOverlayPermission();
            }

        });
        permissionDialog.show();
    }

    /**
     * Asks for overlay permission when it is missing. Once it is granted, the step moves on to
     * listener access, unless the user was already sent to listener settings.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(FirstActivity.this)) {
                showOverlayPermissionDialog(false);
            } else if (!notificationPermissionPending) {
                ensureLockServiceRunning();
            }
        } else if (!checkOverlayOpAllowed(getApplicationContext())) {
            showOverlayPermissionDialog(true);
        } else if (!notificationPermissionPending) {
            ensureLockServiceRunning();
        }
    }

    /**
     * Checks listener access again, not the cached flag. With access and no running
     * LockScreenService, it sends an explicit broadcast to OnBootReceiver. Below M the listener
     * test is skipped.
     */
    private void ensureLockServiceRunning() {
        Log.d("Tag", "Manufacturer=>" + Build.MANUFACTURER);
        Log.d("Tag", "SDK VERSION=>" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
                showNotificationAccessDialog();
            } else if (!LockUtils.isServiceRunning(FirstActivity.this, LockScreenService.class)) {
                Intent intent = new Intent(FirstActivity.this, OnBootReceiver.class);
                if (!LockUtils.isServiceRunning(FirstActivity.this, LockScreenService.class)) {
                    sendBroadcast(new Intent(FirstActivity.this, OnBootReceiver.class));
                }
            }
        } else if (!LockUtils.isServiceRunning(FirstActivity.this, LockScreenService.class)) {
            sendBroadcast(new Intent(FirstActivity.this, OnBootReceiver.class));
        }
    }

    /**
     * isLegacy is true only on the pre-M path. There, OverlayPermissionUtils supplies the settings
     * intent. On M and above, the platform overlay screen opens with request code 6.
     */
    private void showOverlayPermissionDialog(final boolean isLegacy) {
        final Dialog permissionDialog = new Dialog(FirstActivity.this, R.style.AppAlertDialog);
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.setContentView(R.layout.permission_dialog_custom);
        ((TextView) permissionDialog.findViewById(R.id.tvTitle)).setText(getResources().getString(R.string.permission));
        ((TextView) permissionDialog.findViewById(R.id.tvMessage)).setText(getResources().getString(R.string.please_allow_display_overplapping_permission));
        permissionDialog.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();

                // Set before leaving, so onResume rechecks the grant even when the platform
                // settings screen returns no result.
                overlayPermissionPending = true;

                if (isLegacy) {
                    Log.d("OverlayPermissionMIUI", "onClick true : ");
                    if (!OverlayPermissionUtils.canDrawOverlays(FirstActivity.this)) {
                        startActivity(OverlayPermissionUtils.ownOverlayIntent(FirstActivity.this));
                    }
                } else {
                    Log.d("OverlayPermissionMIUI", "onClick false : ");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The result under code 6 runs checkAllPermissionsGranted, and only when
                        // all checks pass does it continue to enableLockIfReady.
                        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), 6);
                    }
                }
            }
        });
        permissionDialog.show();
    }

    private void showNotificationAccessDialog() {
        final Dialog permissionDialog = new Dialog(FirstActivity.this, R.style.AppAlertDialog);
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.setContentView(R.layout.permission_dialog_custom);
        ((TextView) permissionDialog.findViewById(R.id.tvTitle)).setText("Notification Access");
        ((TextView) permissionDialog.findViewById(R.id.tvMessage)).setText("Please enable notification access");
        permissionDialog.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags are set. On return, onResume shows the notification prompt again if
                // access is still missing, instead of calling ensureLockServiceRunning.
                notificationPermissionPending = true;
                overlayPermissionPending = true;
                permissionDialog.dismiss();
                // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK because
                // it is not an activity.
                getApplicationContext().startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                FirstActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        permissionDialog.show();
    }

    /**
     * Cached JSON wins. If none is cached and the network is up, the server is asked, and on
     * success the cache is written and this method runs again. Offline, the retry row is shown and
     * the more-themes button is hidden.
     */
    private void loadThemes() {
        String globalThemeStr = ThemeJsonUtils.readAssetJson(this, themeCacheKey);
        if (globalThemeStr != null) {
            // The list is created once and refilled in place on reload, so the adapter is rebuilt
            // below against the new sublist.
            if (themes == null) {
                themes = new ArrayList<ThemeItem>();
            }
            if (themes.size() > 0) {
                themes.clear();
            }
            tvMoreTheme.setVisibility(View.VISIBLE);
            themes.addAll(ThemeJsonUtils.parseImageList(globalThemeStr, this));
            // Marks each theme as downloaded from whether its file exists. This runs before the
            // adapter is built, so the first bind already shows the right state.
            refreshThemeFileStatus();
            // The grid shows the first six themes, or all of a shorter list. subList returns a view
            // backed by themes. Clearing themes (done above on reload) invalidates the old view
            // until it is taken again here.
            visibleThemes = themes.subList(0, Math.min(6, themes.size()));
            rl_loading_pager.setVisibility(View.GONE);
            // A new adapter is built on every load, so the download callbacks always work against
            // the list made here.
            themeAdapter = new HomeThemeAdapter(this, visibleThemes);
            rvVoiceThemeWallpaper.setAdapter(themeAdapter);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            llRetry.setVisibility(View.GONE);
            // The loading pager stays visible until a callback of fetchThemesFromServer hides it.
            rl_loading_pager.setVisibility(View.VISIBLE);
            tvMoreTheme.setVisibility(View.VISIBLE);
            fetchThemesFromServer();
        } else {
            llRetry.setVisibility(View.VISIBLE);
            rl_loading_pager.setVisibility(View.GONE);
            tvMoreTheme.setVisibility(View.GONE);
        }
    }

    private void fetchThemesFromServer() {
        APIClient
                .getClient()
                .create(APIClient.ApiInterface.class)
                .getSubFrameList("287", "1")
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // On a network failure, the retry row is shown and the more-themes button
                        // is hidden. Nothing is cached.
                        Log.e("Test", "onFailure");
                        Log.e("RetrofitResponce", "Error :  " + t.getMessage());
                        llRetry.setVisibility(View.VISIBLE);
                        rl_loading_pager.setVisibility(View.GONE);
                        tvMoreTheme.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            JSONObject obj = null;
                            try {
                                Gson gson = new Gson();
                                // The Gson JsonObject body is turned back into text so org.json
                                // can parse it. A null body becomes "null", which JSONObject
                                // rejects with a JSONException, and that ends at the retry row.
                                String json = gson.toJson(response.body());
                                obj = new JSONObject(json);
                                // The load time is saved before caching, so it is updated even
                                // when caching then fails.
                                AppPreferences.getInstance(FirstActivity.this).putString("pref_last_load_time_theme", String.valueOf(System.currentTimeMillis()));
                                cacheThemeList(obj);
                                // Reloading reads back the cache just written. An answer that left
                                // nothing cached gets the retry row below, as reloading would only
                                // fetch again.
                                if (ThemeJsonUtils.readAssetJson(FirstActivity.this, themeCacheKey) != null) {
                                    loadThemes();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A non-success status shows a toast and then falls through to the
                            // retry row.
                            Toast.makeText(FirstActivity.this, "Something went wrong try again later", Toast.LENGTH_LONG).show();
                        }
                        llRetry.setVisibility(View.VISIBLE);
                        rl_loading_pager.setVisibility(View.GONE);
                        tvMoreTheme.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Runs over the full list, not only the shown sublist. The result depends only on whether each
     * file path exists right now.
     */
    private void refreshThemeFileStatus() {
        for (int i = 0; i < themes.size(); i++) {
            themes.get(i).setDownloaded(new File(themes.get(i).getFilePath()).exists());
        }
    }

    /**
     * Only the three fields per entry are kept. getString throws when any entry lacks one, and the
     * whole list is then left unwritten, which the caller shows as the retry row.
     */
    public void cacheThemeList(final JSONObject object) {
        try {
            // A missing or non-array "data" value throws here and is caught below, so nothing is
            // written.
            JSONArray jsonArray = object.getJSONArray("data");
            JSONArray interNetJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String thumbNail = jsonObject.getString("thumbnail_img");
                String name = jsonObject.getString("Img_name");
                String url = jsonObject.getString("Img_full_url");
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("thumbnail_img", thumbNail);
                jsonObject1.put("Img_name", name);
                jsonObject1.put("Img_full_url", url);
                interNetJsonArray.put(jsonObject1);
            }
            // The filtered array is written in one call after the loop. For example, two entries
            // give a JSON array of two objects, each with the three keys.
            ThemeJsonUtils.writeAssetJson(this, interNetJsonArray.toString(), themeCacheKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matching is by image name ignoring case, across every shown item, not only those on screen.
     * The model fields are set either way. The view holder is null when the item is not bound, and
     * then only the model changes.
     */
    public void onThemeDownloadStarted(String AnimFileName) {
        Log.d("BF", "onProgress() called AnimFileName = " + AnimFileName);

        if (gridLayoutManager != null && themeAdapter != null) {
            for (int i = 0; i < visibleThemes.size(); i++) {
                if (i <= visibleThemes.size() - 1) {
                    if (visibleThemes.get(i).getImageName().equalsIgnoreCase(AnimFileName)) {
                        visibleThemes.get(i).setDownloading(true);
                        visibleThemes.get(i).setDownloaded(false);
                        visibleThemes.get(i).setProgress(0);
                        // findViewHolderForAdapterPosition returns a holder only for items laid
                        // out now. Others pick up the model state when bound.
                        HomeThemeAdapter.ThemeViewHolder vh = (HomeThemeAdapter.ThemeViewHolder) rvVoiceThemeWallpaper.findViewHolderForAdapterPosition(i);
                        if (vh != null) {
                            vh.progressView.setVisibility(View.VISIBLE);
                            vh.progressView.setProgress(0);
                        }
                    }
                }
            }
        }
    }

    public void onThemeDownloadProgress(String AnimFileName, float progress) {
        if (gridLayoutManager != null && themeAdapter != null) {
            // Both positions are -1 while nothing is laid out, and the update is skipped then.
            // Only positions on screen are scanned. The truncated progress is written to the
            // item's progress as well as to its progress view.
            int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
            if (firstVisibleItem != -1 && lastVisibleItem != -1 && rvVoiceThemeWallpaper != null) {
                // For example, with first 0 and last 5 over six themes, every item is scanned. A
                // position beyond the list size is skipped by the check below.
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    if (i <= visibleThemes.size() - 1) {
                        if (visibleThemes.get(i).getImageName().equalsIgnoreCase(AnimFileName)) {
                            visibleThemes.get(i).setDownloading(true);
                            visibleThemes.get(i).setDownloaded(false);
                            // The float is cast, so a progress of 42.9 is stored and shown as 42.
                            visibleThemes.get(i).setProgress((int) progress);
                            HomeThemeAdapter.ThemeViewHolder vh = (HomeThemeAdapter.ThemeViewHolder) rvVoiceThemeWallpaper.findViewHolderForAdapterPosition(i);
                            if (vh != null) {
                                vh.downloadIcon.setVisibility(View.GONE);
                                vh.progressView.setVisibility(View.VISIBLE);
                                vh.progressView.setProgress((int) progress);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A finished download clears downloading, marks the item downloaded and hides both progress and
     * download icon.
     */
    public void onThemeDownloadFinished(String animFileName) {
        if (gridLayoutManager != null && themeAdapter != null && rvVoiceThemeWallpaper != null) {
            // Every entry whose name matches, ignoring case, is updated, not only the first.
            for (int i = 0; i < visibleThemes.size(); i++) {
                if (i <= visibleThemes.size() - 1) {
                    if (visibleThemes.get(i).getImageName().equalsIgnoreCase(animFileName)) {
                        visibleThemes.get(i).setDownloading(false);
                        visibleThemes.get(i).setDownloaded(true);
                        HomeThemeAdapter.ThemeViewHolder vh = (HomeThemeAdapter.ThemeViewHolder) rvVoiceThemeWallpaper.findViewHolderForAdapterPosition(i);
                        if (vh != null) {
                            vh.progressView.setVisibility(View.GONE);
                            vh.downloadIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed download clears downloading and downloaded, and shows the download icon again so the
     * user can retry.
     */
    public void onThemeDownloadFailed(String animFileName) {
        if (gridLayoutManager != null && themeAdapter != null && rvVoiceThemeWallpaper != null) {
            // Every entry whose name matches is reset, so a duplicate name shows the download icon
            // again on each matching item.
            for (int i = 0; i < visibleThemes.size(); i++) {
                if (i <= visibleThemes.size() - 1) {
                    if (visibleThemes.get(i).getImageName().equalsIgnoreCase(animFileName)) {
                        visibleThemes.get(i).setDownloading(false);
                        visibleThemes.get(i).setDownloaded(false);
                        HomeThemeAdapter.ThemeViewHolder vh = (HomeThemeAdapter.ThemeViewHolder) rvVoiceThemeWallpaper.findViewHolderForAdapterPosition(i);
                        if (vh != null) {
                            vh.progressView.setVisibility(View.GONE);
                            vh.downloadIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results arrive by request code. Code 0, from backup PIN setup, turns the lock on when a
     * security answer exists. Code 6 runs all checks. Code 1001 is the security question. Codes
     * 101, 102 and 103 come from the disable, PIN and voice screens. Codes 111 and 112 come from
     * the app settings screen. Other codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 0) {
            // After returning from overlay settings, any failed check returns with the toggle
            // unchecked. If all pass, control falls through to enableLockIfReady at the end.
            if (requestCode == 6) {
                if (!checkAllPermissionsGranted()) {
                    Log.d("AddViewException", "onActivityResult Permission Granted false : ");
                    return;
                }
                Log.d("AddViewException", "onActivityResult Permission Granted : ");
            } else if (requestCode != 1001) {
                switch (requestCode) {
                    case 101:
                        disableLockService();
                        return;
                    case 102://back pin
                        // The label is set to the literal "Pin" whatever the result. The stored
                        // lock type is not changed here.
                        tvPinLockType.setText(" " + "Pin");
                        return;
                    case 103://SetupVoice Activity
                        // Voice setup only continues on RESULT_OK. Backing out leaves everything
                        // as it was.
                        if (resultCode != RESULT_OK) {
                            return;
                        }
                        // The same permission chain as the toggle handler. Only when every check
                        // passes does break lead on to enableLockIfReady below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && (!hasNotificationListenerAccess() || !canDrawOverlays() || !isAutoStartAllowed() || !LockPermissionUtils.hasRequiredPermissions(FirstActivity.this))) {
                            requestAutoStartIfNeeded();
                            if (MiuiPermissionUtils.isMiui() && !AppPreferences.getInstance(this).getBoolean("PopupWindowMIUI", false)) {
                                showPopupPermissionDialog();
                            } else if (!canDrawOverlays()) {
                                requestOverlayPermission();
                            } else if (!hasNotificationListenerAccess()) {
                                ensureLockServiceRunning();
                            } else if (!LockPermissionUtils.hasRequiredPermissions(FirstActivity.this)) {
                                LockPermissionUtils.requestRequiredPermissions(FirstActivity.this);
                            }
                            return;
                        }
                        break;
                    default:
                        switch (requestCode) {
                            case 111:
                                // Anything but PERMISSION_DENIED means the user granted the
                                // permission in app settings. Otherwise the settings dialog is
                                // shown again with the same code.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                                    return;
                                }
                                showNecessaryPermissionDialog(111);
                                return;
                            case 112:
                                // The phone-state counterpart of code 111. A still-denied
                                // permission shows the settings dialog again with code 112.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED) {
                                    return;
                                }
                                showNecessaryPermissionDialog(112);
                                return;
                            default:
                                return;
                        }
                }
            } else if (resultCode == RESULT_OK) {
                enableLockIfReady();
                return;
            } else {
                // Without a confirmed security answer the lock stays off, and the dialog offers to
                // try the setup again.
                tbStatus.setChecked(false);
                showRecoveryPasscodeDialog();
                return;
            }
            // Reached from code 6 with every check passing, and from code 103 with every
            // permission in place.
            enableLockIfReady();
        } else if (isSecurityAnswerSet()) {

            // Code 0 checks only for a security answer, not the result code. A cancelled PIN setup
            // also turns the lock on here.
            tbStatus.setChecked(true);
            SharedPreferences Prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            startService(new Intent(FirstActivity.this, LockScreenService.class));
            SharedPreferences.Editor editor = Prefs.edit();
            editor.putString("activekey", "active");
            editor.commit();
        }
    }

    /**
     * Six checks in all: auto-start, listener access, overlay, storage read, phone state and a
     * security answer. The toggle is set to the result as a side effect. For example, everything
     * except phone state gives false and unchecks the toggle.
     */
    private boolean checkAllPermissionsGranted() {
        boolean autoStart = isAutoStartAllowed();
        boolean notification = hasNotificationListenerAccess();
        boolean canDrawOverLay = canDrawOverlays();
        boolean external_storage_granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean phone_state_permission_granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean askSecurityQuestion = isSecurityAnswerSet();
        if (autoStart
                && notification
                && canDrawOverLay
                && external_storage_granted
                && phone_state_permission_granted
                && askSecurityQuestion) {
            Log.d("AddViewException", "checkAllPermissionGranted : true");
            tbStatus.setChecked(true);
            return true;
        } else {
            Log.d("AddViewException", "checkAllPermissionGranted : false");
            tbStatus.setChecked(false);
            return false;
        }
    }

    private boolean isSecurityAnswerSet() {

        // An empty string means no answer was ever saved. That blocks the toggle in callservice,
        // onResume and code 0.
        return !preferences.getString("SECURITY_QUESTION_ANSWER", "").isEmpty();
    }

    /**
     * It cannot be dismissed by back. OK reopens the question setup under code 1001, and Cancel
     * leaves the toggle unchecked.
     */
    private void showRecoveryPasscodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.recovery_passcode));
        builder.setMessage(getResources().getString(R.string.recovery_passcode_msg));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // OK leads to the security-question setup that this dialog asks for.
                openSecurityQuestionSetup();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Settings opens the app details screen under the given code, which onActivityResult then
     * rechecks. Exit calls finishAffinity, which closes this task's activities.
     */
    private void showNecessaryPermissionDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogAppCompatStyle);
        builder.setTitle("Necessary permission");
        builder.setCancelable(false);
        builder.setMessage("Allow Required Permission");
        builder.setPositiveButton("settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppDetailsSettings(requestCode);
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        });
        builder.show();
    }

    private void openAppDetailsSettings(int code) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The returning result carries the code given here, 111 or 112, which selects the
        // permission that onActivityResult rechecks.
        startActivityForResult(intent, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage permission result. Denied with no rationale to show, meaning the system will not
        // ask again, leads to the settings route (111). Denied with a rationale leads to a dialog
        // that asks again under 123.
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionDialog(true);
                } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    showStoragePermissionDialog(false);
                }
            }
        }
        if (requestCode == 12345) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A grant of READ_PHONE_STATE under this code is what enables the lock on M and
                // above.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    enableLockIfReady();
                } else if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    showPhonePermissionDialog(true);
                } else if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    showPhonePermissionDialog(false);
                }
            }
        }
    }

    /**
     * openSettings picks between the app settings route and asking again. On either path the
     * result comes back into this activity.
     */
    private void showPhonePermissionDialog(final boolean openSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.permission_necessary));
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.necessary_permission_message));
        builder.setPositiveButton(getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                if (openSettings) {
                    showNecessaryPermissionDialog(112);
                } else {
                    // Asks again with the same code, so the answer comes back into
                    // onRequestPermissionsResult.
                    requestPermissions(LockPermissionUtils.PHONE_PERMISSIONS, 12345);
                }
            }
        });
        builder.show();
    }

    private void showStoragePermissionDialog(final boolean openSettings) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.permission_necessary);
        builder.setMessage(R.string.external_storage_and_camera_permission_are_necessary);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the phone dialog, this handler does not dismiss the dialog itself before
                // going on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                if (openSettings) {

                    showNecessaryPermissionDialog(111);
                } else {
                    requestPermissions(LockPermissionUtils.STORAGE_PERMISSIONS, 123);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Runs on every return to the screen. The app-lock check runs first. The toggle is then
     * unchecked when no security answer exists. A pending permission flow is resumed, and a
     * pending system-lock hint is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped entirely when ISLOCKED is true. Otherwise a return from the background, while
        // the lock screen is not already up, shows the app lock once and clears the background
        // flag.
        if (!preferences.getBoolean("ISLOCKED", false)) {
            if (MyApplication.wasBackgrounded && !MyApplication.isLockActive) {
                MyApplication.wasBackgrounded = false;
                launchAppLockScreen();
            } else {
                MyApplication.suppressBackground = false;
            }
        }
        if (!isSecurityAnswerSet()) tbStatus.setChecked(false);
        if (overlayPermissionPending) {
            // Either grant still missing. Overlay granted and the user not yet sent to listener
            // settings calls ensureLockServiceRunning. Otherwise the prompt names the first
            // missing grant, overlay before notification.
            if (!canDrawOverlays() || !hasNotificationListenerAccess()) {
                // For example, returning with overlay granted but notification pending and access
                // still missing skips this branch and shows the "Notification" prompt.
                if (canDrawOverlays() && !notificationPermissionPending) {
                    ensureLockServiceRunning();
                } else if (!canDrawOverlays()) {
                    showResumePermissionDialog("overlay");
                } else if (!hasNotificationListenerAccess()) {
                    showResumePermissionDialog("Notification");
                }
            } else {
                // Both grants are present, so the flag is cleared and the flow moves on to the
                // phone-state permission.
                overlayPermissionPending = false;
                requestPhoneStatePermission();
            }
        }
        if (pendingSystemLockHint) {
            // Cleared first, so the hint is offered once per Set Pin tap even though onResume runs
            // many times.
            pendingSystemLockHint = false;
            showDisableSystemLockDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is created in callservice during onCreate, so it exists here.
        textToSpeech.shutdown();
        // Cleared only when the static still points to this instance, so a newer instance stays
        // registered.
        if (MyApplication.firstActivity == this) {
            MyApplication.firstActivity = null;
        }
    }

    private void launchAppLockScreen() {
        // Only when the lock is on. CLEAR_TOP reuses an existing lock screen in the task instead
        // of stacking another.
        if (prefs.getString("activekey", "").equalsIgnoreCase("active")) {
            Intent intent = new Intent(FirstActivity.this, LockScreenAppActivity.class);
            intent.putExtra("is_lock_show_on_open_app", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Below M there is no runtime check, so the lock is enabled at once. On M and above, enabling
     * waits for the 12345 permission result unless READ_PHONE_STATE is already granted.
     */
    private void requestPhoneStatePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            enableLockIfReady();
        } else if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            LockPermissionUtils.requestRequiredPermissions(FirstActivity.this);
        } else {
            enableLockIfReady();
        }
    }

    /**
     * It cannot be dismissed by back. Allow repeats the overlay or notification step named by
     * permissionType, and Cancel unchecks the toggle.
     */
    private void showResumePermissionDialog(final String permissionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.permission));
        builder.setMessage(getResources().getString(R.string.necessary_permission_message));
        builder.setPositiveButton(getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (permissionType.equalsIgnoreCase("overlay")) {
                    requestOverlayPermission();
                } else if (permissionType.equalsIgnoreCase("Notification")) {
                    ensureLockServiceRunning();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tbStatus.setChecked(false);
            }
        });
        builder.show();
    }

    /**
     * Back opens T_T_Main2_Activity and finishes this screen, instead of simply closing it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(FirstActivity.this, T_T_Main2_Activity.class);
        startActivity(intent);
        finish();
    }
}
