/*
 * Exercises the settings, key style and app icon screens under Robolectric, reaching them from the
 * main menu through FirstActivity and following each started intent into a freshly built activity.
 * Each change is checked in three places: the value stored in AppPreferences or the default shared
 * preferences, how the screen shows it when opened again, and its effect elsewhere. That effect
 * may be the preview lock screen, the enabled launcher entry or the icon of the lock service's
 * foreground notification. Each test starts a local HTTP server through TestHost and stops it
 * afterwards.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FakeIconActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FirstActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.PinLockStyleActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.PreviewActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.Setting_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import receiver.LockScreenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Stopped in tearDown, which JUnit runs even when a test fails, so no server outlives its
     * test.
     */
    private HttpServer server;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        prefs = AppPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reaches FirstActivity as the app does, through the start button of T_T_Main2_Activity, and
     * returns it only after TestHost.settle().
     */
    private FirstActivity openFirst() throws Exception {
        Activity menu = Robolectric.buildActivity(T_T_Main2_Activity.class).setup().get();
        menu.findViewById(R.id.btnStart).performClick();
        FirstActivity first = (FirstActivity) follow(menu, FirstActivity.class);
        TestHost.settle();
        return first;
    }

    /**
     * Consumes the next intent started by from, checks its target class and builds that activity
     * from the same intent; calls must follow the order in which the intents were started.
     */
    private Activity follow(Activity from, Class<? extends Activity> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * One view id can lead to different screens: changeDynamicIcon opens Setting_Activity from
     * FirstActivity but FakeIconActivity from the settings screen.
     */
    private Activity open(Activity from, int viewId, Class<? extends Activity> type) throws Exception {
        from.findViewById(viewId).performClick();
        return follow(from, type);
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only rows
     * already bound can be read.
     */
    private static View row(Activity activity, int listId, int position, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsBoxesAreStoredShownAgainAndReadByTheLockScreen() throws Exception {
        FirstActivity first = openFirst();
        Activity settings = open(first, R.id.changeDynamicIcon, Setting_Activity.class);
        // All three boxes start checked, in line with the vibrate and lock sound flags defaulting
        // to true.
        assertTrue(checked(settings, R.id.check1) && checked(settings, R.id.check2) && checked(settings, R.id.check3));
        assertTrue(prefs.getBoolean("is_vibrate_enable", false) && prefs.getBoolean("is_lock_sound_enable", false));
        // check1 writes isShowDateTime to the default shared preferences, while check2 and check3
        // write the vibrate and lock sound flags to AppPreferences.
        settings.findViewById(R.id.check1).performClick();
        settings.findViewById(R.id.check2).performClick();
        settings.findViewById(R.id.check3).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isShowDateTime", true));
        assertFalse(prefs.getBoolean("is_vibrate_enable", true) || prefs.getBoolean("is_lock_sound_enable", true));
        // Back finishes settings and starts FirstActivity, so the test follows that new intent.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        first = (FirstActivity) follow(settings, FirstActivity.class);

        Activity again = open(first, R.id.changeDynamicIcon, Setting_Activity.class);
        assertFalse(checked(again, R.id.check1) || checked(again, R.id.check2) || checked(again, R.id.check3));
        // Unchecking vibration changes the label beside check2 to the disabled text, while the
        // date and time label stays as it was.
        assertEquals("Show Date & Time", text(again, R.id.checktext1));
        assertEquals(app.getString(R.string.vibration_disable), text(again, R.id.checktext2));
        Activity preview = open(first, R.id.ivPreview, PreviewActivity.class);
        // With isShowDateTime false, the preview hides its date and time block.
        assertEquals(View.GONE, preview.findViewById(R.id.llDateTime).getVisibility());
    }

    @Test
    public void settingsRowsOpenTheSystemPasswordScreenAndTheIconScreen() throws Exception {
        Activity settings = open(openFirst(), R.id.changeDynamicIcon, Setting_Activity.class);
        // This row starts the system screen for setting a new device password and sets
        // MyApplication.suppressBackground.
        settings.findViewById(R.id.system_lock_disable).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(MyApplication.suppressBackground);
        open(settings, R.id.changeDynamicIcon, FakeIconActivity.class);
    }

    @Test
    public void keyStyleIsStoredFramedOnReopeningAndDrawnOnTheKeypad() throws Exception {
        FirstActivity first = openFirst();
        Activity style = open(first, R.id.linButtonStyle, PinLockStyleActivity.class);
        assertEquals(View.VISIBLE, row(style, R.id.rvPinStyle, 0, R.id.constraintSelectStyle).getVisibility());
        assertEquals(View.GONE, row(style, R.id.rvPinStyle, 1, R.id.constraintSelectStyle).getVisibility());
        // Clicks the overlay of row 1, then idles the main looper so queued work is done before
        // the stored style and frames are checked.
        row(style, R.id.rvPinStyle, 1, R.id.transparnetView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The style is stored as a drawable resource id, here pin_style_2, and the selection frame
        // moves from row 0 to row 1.
        assertEquals(R.drawable.pin_style_2, prefs.getInt("pin_lock_button_style", 0));
        assertEquals(View.GONE, row(style, R.id.rvPinStyle, 0, R.id.constraintSelectStyle).getVisibility());
        assertEquals(View.VISIBLE, row(style, R.id.rvPinStyle, 1, R.id.constraintSelectStyle).getVisibility());

        Activity again = open(first, R.id.linButtonStyle, PinLockStyleActivity.class);
        assertEquals(View.GONE, row(again, R.id.rvPinStyle, 0, R.id.constraintSelectStyle).getVisibility());
        assertEquals(View.VISIBLE, row(again, R.id.rvPinStyle, 1, R.id.constraintSelectStyle).getVisibility());
        // preference is set to currentTime before the preview opens; three keys, including delete,
        // must then use the stored drawable as their background.
        prefs.putString("preference", "currentTime");
        Activity preview = open(first, R.id.ivPreview, PreviewActivity.class);
        for (int id : new int[]{R.id.key0, R.id.key5, R.id.keyDelete}) {
            assertEquals(R.drawable.pin_style_2, shadowOf(preview.findViewById(id).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void appIconIsStoredCheckedSwitchedAndShownInTheLockNotification() throws Exception {
        // Unlike the last test, activekey is active and a security answer is stored before the
        // service is created; in this state the icon command below posts a notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activekey", "active").commit();
        prefs.putString("SECURITY_QUESTION_ANSWER", "blue");
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        Activity settings = open(openFirst(), R.id.changeDynamicIcon, Setting_Activity.class);
        Activity icons = open(settings, R.id.changeDynamicIcon, FakeIconActivity.class);
        assertEquals(View.VISIBLE, row(icons, R.id.rvFakeIcon, 0, R.id.ivIsChecked).getVisibility());
        assertEquals(View.GONE, row(icons, R.id.rvFakeIcon, 1, R.id.ivIsChecked).getVisibility());
        ((View) row(icons, R.id.rvFakeIcon, 1, R.id.ivIcon).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_fake_icon_alt, prefs.getInt("fake_icon_pref", 0));
        assertEquals(View.GONE, row(icons, R.id.rvFakeIcon, 0, R.id.ivIsChecked).getVisibility());
        assertEquals(View.VISIBLE, row(icons, R.id.rvFakeIcon, 1, R.id.ivIsChecked).getVisibility());

        PackageManager pm = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
        // After the switch exactly one launcher entry is left, the AltIcon alias, and DefaultIcon
        // is disabled.
        assertEquals(1, entries.size());
        assertEquals(app.getPackageName() + ".AltIcon", entries.get(0).activityInfo.name);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".DefaultIcon")));

        // Started services without an action are skipped until the startForeGroundService command
        // for LockScreenService comes up.
        Intent command = shadowOf(app).getNextStartedService();
        while (command.getAction() == null) {
            command = shadowOf(app).getNextStartedService();
        }
        assertEquals("startForeGroundService", command.getAction());
        assertEquals(LockScreenService.class.getName(), command.getComponent().getClassName());
        // Before the command runs, the notification still uses ic_launcher; delivering it switches
        // the small icon to the chosen one.
        assertEquals(R.drawable.ic_launcher, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        service.withIntent(command).startCommand(0, 2);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_fake_icon_alt, shown.getSmallIcon().getResId());

        Activity again = open(settings, R.id.changeDynamicIcon, FakeIconActivity.class);
        assertEquals(View.GONE, row(again, R.id.rvFakeIcon, 0, R.id.ivIsChecked).getVisibility());
        assertEquals(View.VISIBLE, row(again, R.id.rvFakeIcon, 1, R.id.ivIsChecked).getVisibility());
    }

    @Test
    public void iconCommandPostsNoNotificationWhileTheLockIsOff() {
        // An icon is stored but activekey is not set, and delivering the command leaves the
        // service with no foreground notification.
        prefs.putInt("fake_icon_pref", R.drawable.ic_fake_icon_alt);
        Intent command = new Intent(app, LockScreenService.class).setAction("startForeGroundService");
        LockScreenService service = Robolectric.buildService(LockScreenService.class, command).create().startCommand(0, 1).get();
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }
}
