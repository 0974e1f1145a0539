package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application state shared by the screens, the downloader and the lock. It counts the started
 * activities and raises wasBackgrounded when the last one stops, unless suppressBackground was
 * raised before leaving for a system screen.
 */
public class MyApplication extends Application {
    public static FirstActivity firstActivity;
    public static SelectVoiceThemeActivity selectVoiceThemeActivity;
    /**
     * Raised while a theme download runs; only one runs at a time.
     */
    public static boolean isDownloading = false;
    public static boolean suppressBackground = false;
    public static boolean wasBackgrounded = false;
    /**
     * Raised while the lock screen is up.
     */
    public static boolean isLockActive = false;

    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities <= 0) {
                    startedActivities = 0;
                    if (!suppressBackground) {
                        wasBackgrounded = true;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
