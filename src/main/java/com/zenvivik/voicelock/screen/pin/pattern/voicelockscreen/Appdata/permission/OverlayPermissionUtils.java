/*
 * Picks one overlay-permission strategy per process in a static initializer and routes every check
 * and settings-intent request through it. On API 23 and up it uses the platform overlay setting
 * and its manage screen. Older devices try SmartBarUtils, then ColorOsPermissionUtils, then fall
 * back to a plain permission check. Strategies share canDraw and buildIntent, and each subclass
 * overrides only what differs.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

public class OverlayPermissionUtils {
    static final OverlayStrategy strategy;

    static {
        // Order matters: the API check wins even on devices that would also pass the later checks.
        if (Build.VERSION.SDK_INT >= 23) {
            strategy = new Api23OverlayStrategy();
        } else if (SmartBarUtils.isSmartBarDevice()) {
            strategy = new LegacyOverlayStrategy();
        } else if (ColorOsPermissionUtils.isSupported()) {
            strategy = new ColorOsOverlayStrategy();
        } else {
            strategy = new DefaultOverlayStrategy();
        }
    }

    /**
     * Can return null, because DefaultOverlayStrategy builds no intent, so callers must check the
     * result before starting it.
     */
    public static Intent overlayIntent(Context context, String pkg) {
        return strategy.buildIntent(context, pkg);
    }

    public static boolean canDrawOverlays(Context context) {
        return strategy.canDraw(context);
    }

    public static Intent ownOverlayIntent(Context context) {
        return overlayIntent(context, context.getPackageName());
    }

    public interface OverlayStrategy {
        public boolean canDraw(Context context);

        public Intent buildIntent(Context context, String pkg);
    }

    static class DefaultOverlayStrategy implements OverlayStrategy {
        @Override
        public boolean canDraw(Context context) {
            return ContextCompat.checkSelfPermission(context, "android.permission.SYSTEM_ALERT_WINDOW") == PermissionChecker.PERMISSION_GRANTED;
        }

        @Override
        public Intent buildIntent(Context context, String pkg) {
            // Returning null leaves devices on this strategy with no settings screen to open.
            return null;
        }

        public Intent buildDetailsIntent(Context context, String pkg) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg));
            intent.addCategory("android.intent.category.DEFAULT");
            return intent;
        }
    }

    /**
     * Keeps the inherited plain permission check but opens the app's details page instead of
     * returning null.
     */
    static class LegacyOverlayStrategy extends BaseOverlayStrategy {
        LegacyOverlayStrategy() {
        }

        @Override
        public Intent buildIntent(Context context, String pkg) {
            return buildDetailsIntent(context, pkg);
        }
    }

    static class Api23OverlayStrategy extends DefaultOverlayStrategy {
        Api23OverlayStrategy() {
        }

        /**
         * Reads the platform overlay setting, which the user toggles per app from the screen built
         * below.
         */
        @Override
        public boolean canDraw(Context context) {
            return Settings.canDrawOverlays(context);
        }

        @Override
        public Intent buildIntent(Context context, String pkg) {
            return new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + pkg));
        }
    }

    /**
     * Delegates both canDraw and buildIntent, so only buildDetailsIntent comes from the parent
     * classes.
     */
    static class ColorOsOverlayStrategy extends BaseOverlayStrategy {
        ColorOsOverlayStrategy() {
        }

        @Override
        public boolean canDraw(Context context) {
            return ColorOsPermissionUtils.hasOverlayPermission(context);
        }

        @Override
        public Intent buildIntent(Context context, String pkg) {
            return ColorOsPermissionUtils.getOverlayIntent(context, pkg);
        }
    }

    /**
     * Adds nothing to DefaultOverlayStrategy. The Legacy and ColorOs strategies extend it and
     * reach buildDetailsIntent through it.
     */
    static class BaseOverlayStrategy extends DefaultOverlayStrategy {
        BaseOverlayStrategy() {
        }
    }
}
