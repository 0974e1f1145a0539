/*
 * Each turn of the walk builds the activity named by the current intent, drains the main looper,
 * and prints the activity's class and visible texts. It then takes the app's oldest recorded
 * activity start that names a component. The walk stops when no such start remains or after twelve
 * screens. The last screen built is then drawn into a bitmap and written as a PNG.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test (its name keeps it out of the normal test run): starts
 * the stubs/ server, launches the manifest's launcher activity as Android would, follows each
 * screen that the app starts, prints each screen's class and visible texts, and saves a picture
 * of the last screen as target/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File("/data/data/" + app.getPackageName()).mkdirs(); // as the installer would
        // The stub server listens on port 8765 and serves files from stubs/stubserver/themes. It
        // starts before the first screen, so requests made during setup can reach it.
        StubServer.start(8765, new File("stubs/stubserver/themes"));
        PackageManager pm = app.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
        // A launcher entry may be an activity-alias. Its targetActivity names the real class,
        // which Class.forName below needs, because an alias name is not a loadable class.
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        intent.setComponent(new ComponentName(app, target));
        Activity activity = null;
        // The cap of 12 screens ends the walk if screens keep starting one another in a cycle.
        for (int screens = 0; intent != null && screens < 12; screens++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            System.out.println("== " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            // getNextStartedActivity removes and returns the oldest start still recorded. If a
            // screen made several starts, the later ones stay queued and are taken on later turns.
            intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) { // no screen of the app's own
                System.out.println("   (starts " + intent + ")");
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            // A view that has not been laid out has a width or height of 0, and createBitmap
            // rejects 0, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of the last screen: target/last-screen.png");
        }
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of idle plus a 100 ms sleep, about one second in all, give work posted from
        // other threads time to reach the main looper and run.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
