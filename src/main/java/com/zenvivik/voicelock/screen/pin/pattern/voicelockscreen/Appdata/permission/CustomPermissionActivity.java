/*
 * Shows a full-screen tutorial that fades in a hand, a label and a switch, then opens an
 * auto-start settings screen when the button is pressed. The launching intent decides which
 * screen: its "PACKAGE" extra names a component, and its "ManuFacture" extra chooses between
 * starting that component and trying a chain of hard-coded startup-manager screens that ends at
 * the app's details page. Either way, the click stores HasAutoStartPermission as true in
 * AppPreferences and closes the activity.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

public class CustomPermissionActivity extends AppCompatActivity {

    SwitchCompat switchTutorial;
    ImageView handImage;
    Button gotItButton;
    AppPreferences preferences;
    /**
     * Filled from the intent's "PACKAGE" extra on each click. While it is null, the click opens no
     * screen.
     */
    ComponentName targetComponent = null;
    private AnimatorSet animatorSet;
    private TextView nameText;

    /**
     * Compared case-insensitively with the intent's "ManuFacture" extra to choose the hard-coded
     * startup screens over targetComponent.
     */
    private final String manufacturer = "oppo";
    private final String colorSafePackage = "com.color.safecenter";
    private final String oppoSafePackage = "com.oppo.safe";

    private final String colorStartupActivity = "com.color.safecenter.permission.startup.StartupAppListActivity";
    private final String oppoStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";
    private final String colorOsStartupActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest instead of truncating. For example, 125
        // dp at density 2.0 gives 250.5, which becomes 250.
        int pixels = (int) ((dp * displayMetrics.density) + 0.5f);
        return pixels;
    }


    // Tries each known startup manager screen in turn, then falls back to the app details screen.
    private void openStartupSettings(Context context) {
        // Each attempt throws when its activity can't be started, so control drops into the next
        // nested catch. At most one screen is opened.
        try {
            startComponent(context, colorSafePackage, colorStartupActivity);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startComponent(context, oppoSafePackage, oppoStartupActivity);
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    startComponent(context, "com.coloros.safecenter", colorOsStartupActivity);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        // The last resort is this app's own details page, built from the context's
                        // package name rather than from targetComponent.
                        Intent localIntent = new Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + context.getPackageName()));
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        context.startActivity(localIntent);
                    } catch (Exception e3) {
                        // If this also fails, the error is only logged, and the click handler
                        // still stores the flag and finishes.
                        e3.printStackTrace();
                    }
                }
            }
        }
    }

    private void startComponent(Context context, String packageName,
                                String activityName) throws Exception {
        // Rethrows after logging so that openStartupSettings moves on to its next candidate.
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityName));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void startEntryAnimation() {

        // Views start hidden and the hand starts offset, because the animators below give only end
        // values and animate from these states.
        handImage.setAlpha(0f);
        switchTutorial.setAlpha(0f);
        nameText.setAlpha(0f);

        // This is half of 250 dp. At density 2.0 it is 250 px, so the hand starts 250 px down and
        // 125 px left, since -250 / 2 uses integer division.
        final int deltaDistance = dpToPx(this, 250f / 2);

        handImage.setTranslationY(deltaDistance);
        handImage.setTranslationX(-deltaDistance / 2);

        ObjectAnimator ivAlpha = ObjectAnimator.ofFloat(handImage, "alpha", 1f);
        ObjectAnimator tvAlpha = ObjectAnimator.ofFloat(nameText, "alpha", 1f);
        ObjectAnimator scAlpha = ObjectAnimator.ofFloat(switchTutorial, "alpha", 1f);

        ivAlpha.setDuration(250);
        tvAlpha.setDuration(250);
        scAlpha.setDuration(250);

        ObjectAnimator translateY = ObjectAnimator.ofFloat(handImage, "translationY", 0f);
        ObjectAnimator translateX = ObjectAnimator.ofFloat(handImage, "translationX", 0f);
        ObjectAnimator rotateX = ObjectAnimator.ofFloat(this, "rotationX", -60f, 0f);

        translateY.setDuration(600);
        translateX.setDuration(600);
        rotateX.setDuration(600);

        rotateX.setInterpolator(new AccelerateInterpolator());

        animatorSet = new AnimatorSet();
        // The fades (250 ms) and the hand's slide (600 ms) start together after a 700 ms delay.
        animatorSet.playTogether(scAlpha, tvAlpha, ivAlpha, translateY, translateX);
        animatorSet.setStartDelay(700);

        // The switch is forced off as the set starts and turned on when it ends, acting out the
        // toggle the user is meant to make.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                switchTutorial.setChecked(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                switchTutorial.setChecked(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                switchTutorial.setChecked(false);
            }
        });

        animatorSet.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, since window features must be asked
        // for before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);

        preferences = AppPreferences.getInstance(this);
        switchTutorial = findViewById(R.id.scSwitchTut);
        handImage = findViewById(R.id.ivImageHand);
        gotItButton = findViewById(R.id.btnGotIt);
        nameText = findViewById(R.id.tvName);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The extras are read on each click, not in onCreate.
                    final Intent intent = getIntent();
                    targetComponent = intent.getParcelableExtra("PACKAGE");
                    final String manufacturer = intent.getStringExtra("ManuFacture");
                    if (targetComponent != null)
                    {
                        // A matching manufacturer ignores targetComponent and uses the hard-coded
                        // chain. Any other value starts targetComponent directly.
                        if (manufacturer.equalsIgnoreCase(CustomPermissionActivity.this.manufacturer))
                        {
                            openStartupSettings(CustomPermissionActivity.this);
                        }
                        else
                        {
                            Intent autoStartupIntent = new Intent();
                            autoStartupIntent.setComponent(targetComponent);
                            CustomPermissionActivity.this.startActivity(autoStartupIntent);
                        }
                    }

                } catch (Exception e) {
                    // Any failure here, such as a component that can't be resolved, is only
                    // logged.
                    e.printStackTrace();
                }



                // Runs after the try whether or not a settings screen opened, so the flag records
                // that the button was pressed, not that the permission was granted.
                preferences.putBoolean("HasAutoStartPermission", true);
                finish();
            }
        });

        startEntryAnimation();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Zero animation resources turn off the transition as the activity leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {

    }
}
