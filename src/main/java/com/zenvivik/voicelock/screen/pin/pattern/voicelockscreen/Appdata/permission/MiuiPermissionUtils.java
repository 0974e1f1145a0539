package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

/**
 * MIUI adds its own "display pop-up window" permission, granted in its permission editor.
 */
public class MiuiPermissionUtils {

    /**
     * True when build.prop carries a MIUI version. An unreadable build.prop counts as not MIUI.
     */
    public static boolean isMiui() {
        try {
            BuildProperties props = BuildProperties.load();
            return props.getBuildProp("ro.miui.ui.version.code") != null
                    || props.getBuildProp("ro.miui.ui.version.name") != null
                    || props.getBuildProp("ro.miui.internal.storage") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens MIUI's permission editor for this app; where it cannot open, the app details page.
     */
    public static void openPopupPermissionSettings(Activity activity) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory("android.intent.category.DEFAULT");
            activity.startActivity(intent);
        }
    }
}
