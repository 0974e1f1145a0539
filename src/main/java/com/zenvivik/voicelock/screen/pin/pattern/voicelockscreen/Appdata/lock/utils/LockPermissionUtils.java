package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions of the lock. The phone-state request uses code 12345, which FirstActivity
 * handles in onRequestPermissionsResult.
 */
public class LockPermissionUtils {
    public static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO};

    private static final int REQUIRED_PERMISSIONS_REQUEST = 12345;
    private static final int AUDIO_PERMISSION_REQUEST = 1234;

    /**
     * Called once from FirstActivity.onCreate. Nothing needs preparing: each check takes the
     * activity it runs for.
     */
    public static void init(Context context) {
    }

    /**
     * The permissions the lock needs at run time: reading the phone state, so that a call can
     * bring the lock screen back. Below M they are granted at install.
     */
    public static boolean hasRequiredPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : PHONE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestRequiredPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PHONE_PERMISSIONS, REQUIRED_PERMISSIONS_REQUEST);
    }

    public static void requestAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, audioPermissions, AUDIO_PERMISSION_REQUEST);
    }
}
