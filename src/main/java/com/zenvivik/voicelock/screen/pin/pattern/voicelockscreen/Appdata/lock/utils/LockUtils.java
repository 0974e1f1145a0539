package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Shared lock helpers: the Arial font from assets, the running-service check and the lockout
 * state that the PIN and pattern screens share.
 */
public class LockUtils {
    /**
     * End of the current lockout in epoch milliseconds; 0 when there is none.
     */
    public static long lastCheckTime = 0;
    /**
     * Cleared together with lastCheckTime when a lock screen unlocks.
     */
    public static long lastUpdateTime = 0;
    /**
     * Raised when the backup PIN screen is closed with its Back key in password mode.
     */
    public static boolean backupPinClosed = false;

    public static void setArialFont(Context context, TextView textView) {
        if (textView != null) {
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "arial.ttf"));
        }
    }

    /**
     * Does nothing when the activity's layout has no TextView with this id.
     */
    public static void setArialFontById(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view instanceof TextView) {
            setArialFont(activity, (TextView) view);
        }
    }

    /**
     * Prepares the prompt line of a keypad screen: it is shown in the Arial font like the keys.
     */
    public static void setupMessageView(Activity activity, TextView messageView) {
        setArialFont(activity, messageView);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
