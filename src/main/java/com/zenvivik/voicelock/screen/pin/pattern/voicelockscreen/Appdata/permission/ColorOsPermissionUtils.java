package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * ColorOS (OPPO) devices before API 23: the overlay permission is the SYSTEM_ALERT_WINDOW app op
 * (24), granted in the vendor's floating window list.
 */
public class ColorOsPermissionUtils {

    /**
     * True when build.prop carries a ColorOS version. An unreadable build.prop counts as not
     * supported.
     */
    public static boolean isSupported() {
        try {
            BuildProperties props = BuildProperties.load();
            return props.getBuildProp("ro.build.version.opporom") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            int mode = (Integer) checkOp.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getPackageName()});
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The vendor's floating window list, where the user turns the overlay on for pkg.
     */
    public static Intent getOverlayIntent(Context context, String pkg) {
        Intent intent = new Intent();
        intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
        intent.putExtra("packageName", pkg);
        return intent;
    }
}
